package se.synenia.media.reader.screens.podcastepisode

/**
 * Screen state; episode stays null until loaded, while showMediaPlayer defaults to visible.
 */
data class PodcastEpisodeState(
    val loading: Boolean = false,
    val showMediaPlayer: Boolean = true,
    val episode: PodcastEpisodeItem? = null
    )
