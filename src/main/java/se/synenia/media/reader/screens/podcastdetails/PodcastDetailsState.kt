package se.synenia.media.reader.screens.podcastdetails

import se.synenia.media.reader.widget.startpage.PodcastEpisodeItem

/** The channel shown by the details screen and the episodes loaded so far. */
data class PodcastDetailsState(
    val title: String,
    val description: String,
    val publication: String,
    val imageUrl: String?,
    val showPremiumLabel: Boolean = false,
    val episodes: List<PodcastEpisodeItem> = emptyList(),
    val isLatestEpisodePlaying: Boolean = false,
    val loadingEpisodes: Boolean = false,
    val hasMoreEpisodes: Boolean = false,
    val showMediaPlayer: Boolean = true,
)
