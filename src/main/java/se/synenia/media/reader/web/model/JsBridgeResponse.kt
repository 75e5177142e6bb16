package se.synenia.media.reader.web.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The answer to a request: its type and requestId, with data on success or an error code (ERROR_CODE_*). */
@Serializable
data class JsBridgeResponse(
    override val type: String?,
    override val requestId: String?,
    @SerialName("data") override val payload: JsBridgeOutData? = null,
    val error: String? = null,
) : JsBridgeMessage<JsBridgeOutData>
