/*
 * Shares one stored view model between two calls whose invoke argument differs in type: selector 0
 * passes a String to queueEpisodeAudio, any other selector passes a SimpleContext to a
 * player-update reducer.
 */
package se.synenia.media.reader.screens.podcastepisode;

import org.orbitmvi.orbit.syntax.simple.SimpleContext;

import unnamed.Function1;

public final class QueueEpisodeHandler
        implements Function1 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    public final PodcastEpisodeViewModel viewModel;

    public QueueEpisodeHandler(PodcastEpisodeViewModel podcastEpisodeViewModel, int n) {
        this.classId = n;
        this.viewModel = podcastEpisodeViewModel;
    }

    @Override
    public final Object invoke(Object object) {
        // Callers must supply a String for 0 and a SimpleContext otherwise, or the cast throws
        // ClassCastException.
        switch (this.classId) {
            case 0: {
                return PodcastEpisodeViewModel$queueEpisode$1.queueEpisodeAudio(this.viewModel, (String)object);
            }
            default: {
                return PodcastEpisodeViewModel$startObservingAudioState$1$3.reducePlayerUpdate(this.viewModel, (SimpleContext)object);
            }
        }
    }
}
