/*
 * Holds the audio URL fetched for an episode that came without one.
 */
package se.synenia.prenly.domain.model

data class PodcastEpisodeAudio(
    val audioUrl: String
)
