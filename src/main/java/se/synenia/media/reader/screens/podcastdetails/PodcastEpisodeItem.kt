/*
 * Holds what one podcast episode row shows: date, length, texts, playing and playlist flags, the
 * premium label flag, and optional image and audio addresses.
 */
package se.synenia.media.reader.screens.podcastdetails

import kotlin.time.Duration
import org.joda.time.LocalDate

/**
 * Only id, isPlaying and inPlaylist have defaults, so callers must supply every other field.
 */
data class PodcastEpisodeItem(
    val id: String = "",
    val date: LocalDate,
    val duration: Duration,
    val title: String,
    val publication: String,
    val description: String,
    val isPlaying: Boolean = false,
    val inPlaylist: Boolean = false,
    val showPremiumLabel: Boolean,
    val imageUrl: String?,
    val audioUrl: String?,
)
