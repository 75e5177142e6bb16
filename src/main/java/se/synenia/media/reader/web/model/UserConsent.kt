package se.synenia.media.reader.web.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user's consents as web pages get them: per purpose and per service (vendor), with the IAB TC string. */
@Serializable
data class UserConsent(
    val purposes: Map<String, Boolean>,
    val services: Map<String, Boolean>,
    @SerialName("tc_string") val tcString: String?,
) : JsBridgeOutData
