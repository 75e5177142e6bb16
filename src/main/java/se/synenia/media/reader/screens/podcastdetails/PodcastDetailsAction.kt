/*
 * Defines the closed set of podcast detail screen actions as immutable values; being sealed, a
 * when over them can be exhaustive.
 */
package se.synenia.media.reader.screens.podcastdetails

sealed interface PodcastDetailsAction {
    data class OpenEpisodeScreen(
        val episodeId: String,
    ) : PodcastDetailsAction

    data object LoadMoreEpisodes : PodcastDetailsAction

    data object PlayLatestEpisode : PodcastDetailsAction

    /**
     * Audio URL, title and duration are nullable, so a handler must cope with any of them missing.
     */
    data class PlayEpisode(
        val episodeId: String,
        val audioUrl: String?,
        val episodeTitle: String?,
        val episodeDuration: Int?,
    ) : PodcastDetailsAction

    data object PauseLatestEpisode : PodcastDetailsAction

    data class PauseEpisode(
        val episodeId: String,
    ) : PodcastDetailsAction

    /**
     * Carries the same fields as PlayEpisode.
     */
    data class QueueEpisode(
        val episodeId: String,
        val audioUrl: String?,
        val episodeTitle: String?,
        val episodeDuration: Int?,
    ) : PodcastDetailsAction

    data class RemoveQueuedEpisode(
        val episodeId: String,
    ) : PodcastDetailsAction

    /**
     * Reports only the scroll direction, not an offset.
     */
    data class ScreenScrolled(
        val isScrollingDown: Boolean,
    ) : PodcastDetailsAction
}
