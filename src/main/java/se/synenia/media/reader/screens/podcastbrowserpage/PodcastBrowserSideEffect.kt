/*
 * One-time effects PodcastBrowserViewModel posts: open a podcast, show an error string resource,
 * or go back.
 */
package se.synenia.media.reader.screens.podcastbrowserpage

sealed interface PodcastBrowserSideEffect {
    data class OpenPodcast(val podcast: PodcastChannelItem) : PodcastBrowserSideEffect
    data class ShowError(val textRes: Int) : PodcastBrowserSideEffect
    data object BackPressed : PodcastBrowserSideEffect
}
