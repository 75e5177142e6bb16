package se.synenia.media.reader.web.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A page's audio in the app's player: status is STATUS_AUDIO_* (null when not playing), queued whether it waits in the queue. */
@Serializable
data class JsBridgeAudioStatus(
    @SerialName("audio_id") val audioId: String,
    val status: String?,
    val queued: Boolean,
) : JsBridgeOutData
