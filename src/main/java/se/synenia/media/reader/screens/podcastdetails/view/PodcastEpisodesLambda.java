/*
 * Holds one of two no-argument actions as a Function0: with selector 0 the stored argument is a
 * Function1 passed to loadMore, otherwise a PodcastDetailsArgs passed to podcastParameters.
 */
package se.synenia.media.reader.screens.podcastdetails.view;

import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsArgs;

import unnamed.Function0;
import unnamed.Function1;

public final class PodcastEpisodesLambda
        implements Function0 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    public final Object argument;

    public PodcastEpisodesLambda(Object object, int n) {
        this.classId = n;
        this.argument = object;
    }

    @Override
    public final Object invoke() {
        // Any value other than 0 takes the second branch, so the argument must then be a
        // PodcastDetailsArgs.
        switch (this.classId) {
            case 0: {
                return PodcastDetailsScreenKt$episodeItems$2$1$1.loadMore((Function1)this.argument);
            }
            default: {
                return PodcastDetailsScreenKt.podcastParameters((PodcastDetailsArgs)this.argument);
            }
        }
    }
}
