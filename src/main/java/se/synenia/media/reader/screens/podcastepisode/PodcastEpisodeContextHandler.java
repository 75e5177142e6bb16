/*
 * Groups three episode-screen reducers that need only the SimpleContext; a selector fixed at
 * construction chooses one, so instances carry no other state.
 */
package se.synenia.media.reader.screens.podcastepisode;

import org.orbitmvi.orbit.syntax.simple.SimpleContext;

import unnamed.Function1;

public final class PodcastEpisodeContextHandler
        implements Function1 {
    // Selects which of the bundled lambdas runs.
    public final int classId;

    public PodcastEpisodeContextHandler(int n) {
        this.classId = n;
    }

    @Override
    public final Object invoke(Object object) {
        // 0 and 1 select the two loadPodcast reducers; 2 and any other value, negatives included,
        // select the pause reducer.
        switch (this.classId) {
            case 0: {
                return PodcastEpisodeViewModel$loadPodcast$2$1.reduceLoadingState((SimpleContext)object);
            }
            case 1: {
                return PodcastEpisodeViewModel$loadPodcast$2$2.reduceLoadingFailed((SimpleContext)object);
            }
            default: {
                return PodcastEpisodeViewModel$pauseEpisode$1.reducePausedState((SimpleContext)object);
            }
        }
    }
}
