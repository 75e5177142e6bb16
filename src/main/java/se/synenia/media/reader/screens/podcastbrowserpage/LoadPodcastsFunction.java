/*
 * Bundles two reducers behind one Function1; the int chosen at construction decides which one
 * receives the SimpleContext that invoke is given.
 */
package se.synenia.media.reader.screens.podcastbrowserpage;

import org.orbitmvi.orbit.syntax.simple.SimpleContext;

import unnamed.Function1;

public final class LoadPodcastsFunction
        implements Function1 {
    // Selects which of the bundled lambdas runs.
    public final int classId;

    public LoadPodcastsFunction(int n) {
        this.classId = n;
    }

    @Override
    public final Object invoke(Object object) {
        // Only 0 picks the first reducer; any other number, negatives included, runs the second.
        switch (this.classId) {
            case 0: {
                return PodcastBrowserViewModel$loadPodcasts$2$1.reduce((SimpleContext) object);
            }
            default: {
                return PodcastBrowserViewModel$loadPodcasts$2$2.reduce((SimpleContext) object);
            }
        }
    }
}
