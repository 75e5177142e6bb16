/*
 * Side effects for the podcast episode screen: request authentication, or show an error text.
 */
package se.synenia.media.reader.screens.podcastepisode

sealed interface PodcastEpisodeSideEffect {
    data object Authenticate : PodcastEpisodeSideEffect
    data class ShowError(val textRes: Int) : PodcastEpisodeSideEffect
}
