package se.synenia.media.reader.web.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An audio a page asks the app to play or queue; only audioId is needed to ask for its status. */
@Serializable
data class JsBridgeAudio(
    @SerialName("audio_id") val audioId: String,
    val url: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    val duration: Int = 0,
) : JsBridgeRequestData
