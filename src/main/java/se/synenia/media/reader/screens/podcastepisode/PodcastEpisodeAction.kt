/*
 * Actions of the podcast episode screen: play, pause, queue or unqueue the episode, and the scroll
 * direction.
 */
package se.synenia.media.reader.screens.podcastepisode

sealed interface PodcastEpisodeAction {
    data object PlayEpisode : PodcastEpisodeAction
    data object PauseEpisode : PodcastEpisodeAction
    data object QueueEpisode : PodcastEpisodeAction
    data object RemoveQueuedEpisode : PodcastEpisodeAction
    data class ScreenScrolled(val isScrollingDown: Boolean) : PodcastEpisodeAction
}
