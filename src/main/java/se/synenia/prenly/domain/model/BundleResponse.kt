package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer to a bundle token request: the token that grants the issue bundle download and where to
 * fetch it.
 */
@Serializable
data class BundleResponse(
    @SerialName("token") val token: String? = null,
    @SerialName("url") val url: String? = null
)
