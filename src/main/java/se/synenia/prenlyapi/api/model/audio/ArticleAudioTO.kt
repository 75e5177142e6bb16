package se.synenia.prenlyapi.api.model.audio

import com.fasterxml.jackson.annotation.JsonProperty

/** An article's audio file; duration in seconds. */
data class ArticleAudioTO(
    @JsonProperty("url") val url: String = "",
    @JsonProperty("hash") val hash: String? = null,
    @JsonProperty("duration") val duration: Double = 0.0,
)
