package se.synenia.prenly.domain.model

import kotlinx.serialization.Serializable

/** The support code the backend issues for a device-info report. */
@Serializable
data class SupportCodeResponse(
    val code: String,
)
