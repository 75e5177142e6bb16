/*
 * Adapts a function taking a PodcastChannelItem to Function1 by casting the untyped argument; any
 * other type throws ClassCastException.
 */
package se.synenia.media.reader.screens.podcastbrowserpage.view;

import se.synenia.media.reader.screens.podcastbrowserpage.PodcastChannelItem;

import unnamed.Function1;

public final class ChannelItemClickHandler
        implements Function1 {
    @Override
    public final Object invoke(Object object) {
        return PodcastBrowserScreenKt$Content$1$2$2.itemKey((PodcastChannelItem)object);
    }
}
