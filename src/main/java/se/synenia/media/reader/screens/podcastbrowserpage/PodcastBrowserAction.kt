/*
 * Actions the browser screen passes to PodcastBrowserViewModel.onAction; ScreenScrolled with
 * hidden true hides the audio player.
 */
package se.synenia.media.reader.screens.podcastbrowserpage

sealed interface PodcastBrowserAction {
    data object BackPressed : PodcastBrowserAction
    data object Refresh : PodcastBrowserAction
    data class ScreenScrolled(val hidden: Boolean) : PodcastBrowserAction
    data class ItemClicked(val podcast: PodcastChannelItem) : PodcastBrowserAction
}
