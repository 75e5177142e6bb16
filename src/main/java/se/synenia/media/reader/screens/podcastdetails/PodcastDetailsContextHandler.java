/*
 * Groups three reducers that take only a SimpleContext behind one Function1, so no stored argument
 * is needed; the int given at construction picks the reducer.
 */
package se.synenia.media.reader.screens.podcastdetails;

import org.orbitmvi.orbit.syntax.simple.SimpleContext;

import unnamed.Function1;

public final class PodcastDetailsContextHandler
        implements Function1 {
    // Selects which of the bundled lambdas runs.
    public final int classId;

    public PodcastDetailsContextHandler(int n) {
        this.classId = n;
    }

    @Override
    public final Object invoke(Object object) {
        // 0 and 1 pick the two loadMoreEpisodes reducers; 2 and any other value, negatives
        // included, pick the pause reducer.
        switch (this.classId) {
            case 0: {
                return PodcastDetailsViewModel$loadMoreEpisodes$1$1.reduce((SimpleContext)object);
            }
            case 1: {
                return PodcastDetailsViewModel$loadMoreEpisodes$1$2.reduce((SimpleContext)object);
            }
            default: {
                return PodcastDetailsViewModel$pauseLatestEpisode$1.reduce((SimpleContext)object);
            }
        }
    }
}
