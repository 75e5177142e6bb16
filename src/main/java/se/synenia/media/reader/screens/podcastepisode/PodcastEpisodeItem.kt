/*
 * Immutable display model for one podcast episode row, holding its text, date, duration, playing
 * and playlist flags, premium-label flag and optional image and audio URLs.
 */
package se.synenia.media.reader.screens.podcastepisode

import org.joda.time.LocalDate
import kotlin.time.Duration

data class PodcastEpisodeItem(
    val id: String = "",
    val date: LocalDate,
    val duration: Duration,
    val title: String,
    val publication: String,
    val description: String,
    val isPlaying: Boolean = false,
    val inPlaylist: Boolean = false,
    val imageUrl: String?,
    val audioUrl: String?,
    val showPremiumLabel: Boolean
)
