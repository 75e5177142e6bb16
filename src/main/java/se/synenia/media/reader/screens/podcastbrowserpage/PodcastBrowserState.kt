/*
 * Browser state; showMediaPlayer starts true and becomes false while ScreenScrolled reports
 * hidden.
 */
package se.synenia.media.reader.screens.podcastbrowserpage

data class PodcastBrowserState(
    val loading: Boolean = false,
    val podcastChannels: List<PodcastChannelItem> = emptyList(),
    val showMediaPlayer: Boolean = true,
)
