/*
 * One-off effects a podcast component emits for its host: an error text resource, an episode
 * screen, the podcast browser, or authentication.
 */
package se.synenia.media.reader.widget.startpage

sealed interface PodcastComponentSideEffect {
    data class ShowError(val textRes: Int) : PodcastComponentSideEffect
    data class OpenEpisodeScreen(val episode: PodcastEpisodeItem) : PodcastComponentSideEffect

    data object OpenPodcastBrowser : PodcastComponentSideEffect
    data object Authenticate : PodcastComponentSideEffect
}
