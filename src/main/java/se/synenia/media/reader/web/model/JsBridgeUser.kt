package se.synenia.media.reader.web.model

import kotlinx.serialization.Serializable

/** The signed-in user's data as a signed JWT. */
@Serializable
data class JsBridgeUser(val jwt: String) : JsBridgeOutData
