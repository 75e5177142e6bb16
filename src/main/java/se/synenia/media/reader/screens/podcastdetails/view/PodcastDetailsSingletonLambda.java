/*
 * Exposes one no-argument call as a Function0; having no fields, every instance behaves the same.
 */
package se.synenia.media.reader.screens.podcastdetails.view;

import unnamed.Function0;

public final class PodcastDetailsSingletonLambda
        implements Function0 {
    @Override
    public final Object invoke() {
        return ComposableSingletons$PodcastDetailsScreenKt$4.noOpClick();
    }
}
