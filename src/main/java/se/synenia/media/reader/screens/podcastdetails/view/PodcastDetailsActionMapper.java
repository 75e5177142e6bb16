/*
 * Adapts a function taking a PodcastDetailsAction to Function1 by casting invoke's argument; a
 * value of another type throws ClassCastException.
 */
package se.synenia.media.reader.screens.podcastdetails.view;

import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsAction;

import unnamed.Function1;

public final class PodcastDetailsActionMapper
        implements Function1 {
    @Override
    public final Object invoke(Object object) {
        return ComposableSingletons$PodcastDetailsScreenKt$4.ignoreAction((PodcastDetailsAction)object);
    }
}
