/*
 * Groups four reducers that each combine one stored value with the SimpleContext passed to invoke;
 * the selector set at construction picks the reducer and fixes which type the stored value must
 * have.
 */
package se.synenia.media.reader.screens.podcastdetails;

import org.orbitmvi.orbit.syntax.simple.SimpleContext;

import se.synenia.prenly.domain.model.net.DataResult;

import unnamed.Function1;

public final class PodcastDetailsResultHandler
        implements Function1 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    /**
     * Must match the selector: a DataResult for 0, a PauseEpisode action for 1, the
     * PodcastDetailsViewModel for 2, a ScreenScrolled action for any other value; otherwise the
     * cast throws.
     */
    public final Object argument;

    public PodcastDetailsResultHandler(Object object, int n) {
        this.classId = n;
        this.argument = object;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.classId) {
            case 0: {
                return PodcastDetailsViewModel$loadPodcastDetails$1$1.reduce((DataResult)this.argument, (SimpleContext)object);
            }
            case 1: {
                return PodcastDetailsViewModel$pauseEpisode$1.reduce((PodcastDetailsAction.PauseEpisode)this.argument, (SimpleContext)object);
            }
            case 2: {
                return PodcastDetailsViewModel$startObservingAudioState$1$3.reduce((PodcastDetailsViewModel)this.argument, (SimpleContext)object);
            }
            default: {
                return PodcastDetailsViewModel$updateScrollState$1.reduce((PodcastDetailsAction.ScreenScrolled)this.argument, (SimpleContext)object);
            }
        }
    }
}
