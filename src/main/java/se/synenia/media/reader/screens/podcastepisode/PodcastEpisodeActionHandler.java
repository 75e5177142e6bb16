/*
 * Combines two reducers that each take a stored value plus the SimpleContext given to invoke; the
 * selector set at construction picks the reducer.
 */
package se.synenia.media.reader.screens.podcastepisode;

import org.orbitmvi.orbit.syntax.simple.SimpleContext;

import unnamed.Function1;

public final class PodcastEpisodeActionHandler
        implements Function1 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    /**
     * A PodcastEpisodeItem when the selector is 0, a ScreenScrolled action for any other value; a
     * mismatched type fails the cast in invoke.
     */
    public final Object argument;

    public PodcastEpisodeActionHandler(Object object, int n) {
        this.classId = n;
        this.argument = object;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.classId) {
            case 0: {
                return PodcastEpisodeViewModel$loadPodcast$2$3.reduceEpisodeLoaded((PodcastEpisodeItem)this.argument, (SimpleContext)object);
            }
            default: {
                return PodcastEpisodeViewModel$updateScrollState$1.reduceScrollState((PodcastEpisodeAction.ScreenScrolled)this.argument, (SimpleContext)object);
            }
        }
    }
}
