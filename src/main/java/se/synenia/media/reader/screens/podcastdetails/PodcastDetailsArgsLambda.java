/*
 * Packs two no-argument actions into one Function0 whose stored argument differs in type per case:
 * PodcastDetailsArgs for 0, PodcastDetailsActivity otherwise.
 */
package se.synenia.media.reader.screens.podcastdetails;

import unnamed.Function0;

public final class PodcastDetailsArgsLambda
        implements Function0 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    /**
     * Untyped so both cases fit; if selector and argument disagree, the cast in invoke throws.
     */
    public final Object argument;

    public PodcastDetailsArgsLambda(Object object, int n) {
        this.classId = n;
        this.argument = object;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0: {
                return PodcastDetailsActivity$onCreate$1.createParametersHolder((PodcastDetailsArgs)this.argument);
            }
            default: {
                return PodcastDetailsActivity$onCreate$1.finishActivity((PodcastDetailsActivity)this.argument);
            }
        }
    }
}
