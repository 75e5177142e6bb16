package se.synenia.prenly.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.joda.time.LocalDate

/**
 * Parcelable, since it travels as an Intent extra to the episode screen. A null audioUrl means the
 * URL must be fetched as a PodcastEpisodeAudio first.
 */
@Parcelize
data class PodcastEpisode(
    val slug: String,
    val guid: String,
    val title: String,
    val description: String,
    val publishDate: LocalDate,
    val audio: Audio,
    val audioUrl: String?,
    val coverImageUrl: String?,
    val showPremiumLabel: Boolean
) : Parcelable {

    /** duration is in seconds. */
    @Parcelize
    data class Audio(val duration: Int) : Parcelable
}
