/*
 * Describes one podcast episode as a start-page row, pairing its display data with playback flags
 * and the domain episode it came from. The extension function builds a row from a start-page
 * episode, taking podcast-level fields from podcast and episode-level fields from episode. It
 * turns the audio duration's number into a Duration in seconds, so 90 becomes 1m 30s. The playing,
 * playlist, opening and loading flags start false.
 */
package se.synenia.media.reader.widget.startpage

import org.joda.time.LocalDate
import se.synenia.prenly.domain.model.PodcastEpisode
import se.synenia.prenly.domain.model.PodcastStartPageEpisode
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Because this is a data class, copy can change one flag while every other field stays the same,
 * and equality compares every field, including episode.
 */
data class PodcastEpisodeItem(
    val slug: String,
    val guid: String,
    val podcastSlug: String,
    val podcastTitle: String,
    val podcastCoverImageUrl: String?,
    val date: LocalDate,
    val duration: Duration,
    val title: String,
    val publication: String,
    val description: String,
    val isPlaying: Boolean = false,
    val inPlaylist: Boolean = false,
    val isBeingOpen: Boolean = false,
    val isAudioLoading: Boolean = false,
    val showPremiumLabel: Boolean,
    val imageUrl: String?,
    val audioUrl: String?,

    val episode: PodcastEpisode
) {

    // Episode image if present, otherwise the podcast cover
    val artUri = imageUrl ?: podcastCoverImageUrl

}

/** A start-page episode as a row of the podcast component; the publication is the podcast's author. */
fun PodcastStartPageEpisode.toEpisodeItem() = PodcastEpisodeItem(
    episode.slug, episode.guid, podcast.slug, podcast.title, podcast.coverImageUrl, episode.publishDate,
    episode.audio.duration.seconds, episode.title, podcast.author, episode.description,
    showPremiumLabel = episode.showPremiumLabel, imageUrl = episode.coverImageUrl, audioUrl = episode.audioUrl,
    episode = episode,
)
