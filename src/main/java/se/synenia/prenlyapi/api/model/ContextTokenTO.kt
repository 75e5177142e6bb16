package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

/** A context token and how many seconds it stays valid. */
data class ContextTokenTO(
    @JsonProperty("token") val token: String = "",
    @JsonProperty("expires_in_seconds") val expiresInSeconds: Long = 0,
)
