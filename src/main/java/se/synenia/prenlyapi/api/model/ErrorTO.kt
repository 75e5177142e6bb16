package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

/** The body of an error answer: a machine-readable code and a text for the user. */
data class ErrorTO(
    @JsonProperty("code") val code: String? = null,
    @JsonProperty("message") val message: String? = null,
)
