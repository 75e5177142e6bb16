/*
 * Podcast episode screen state: loading flag, media player visibility, and the episode, which is
 * null until one is set.
 */
package se.synenia.media.reader.screens.podcastepisode

import se.synenia.media.reader.widget.startpage.PodcastEpisodeItem

data class PodcastEpisodeState(
    val loading: Boolean = false,
    val showMediaPlayer: Boolean = true,
    val episode: PodcastEpisodeItem? = null
    )
