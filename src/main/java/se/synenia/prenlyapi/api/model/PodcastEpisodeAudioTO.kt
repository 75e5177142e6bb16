/*
 * Holds one episode's audio URL, which is empty when the key is missing.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class PodcastEpisodeAudioTO(@JsonProperty("audio_url") val audioUrl: String = "")
