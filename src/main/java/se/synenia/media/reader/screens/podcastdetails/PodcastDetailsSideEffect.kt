/*
 * Effects the podcast details screen reacts to: an error string resource, a request to
 * authenticate, or opening an episode screen.
 */
package se.synenia.media.reader.screens.podcastdetails

import se.synenia.prenly.domain.model.PodcastEpisode

sealed interface PodcastDetailsSideEffect {
    data class ShowError(val textRes: Int) : PodcastDetailsSideEffect
    data object Authenticate : PodcastDetailsSideEffect
    /**
     * episodeId is always given; the episode object and the cover URL may be null.
     */
    data class OpenEpisodeScreen(
        val podcastId: String,
        val podcastTitle: String,
        val podcastCoverImageUrl: String?,
        val episodeId: String,
        val episode: PodcastEpisode?,
    ) : PodcastDetailsSideEffect
}
