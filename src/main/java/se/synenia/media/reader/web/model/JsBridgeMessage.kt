package se.synenia.media.reader.web.model

import kotlinx.serialization.Serializable

/**
 * Baseclass for JS bridge messages
 */
@Serializable
sealed interface JsBridgeMessage<out D> {
    /**
     * Nullable so a message missing its type, request ID or data still deserializes instead of
     * failing.
     */
    val type: String?
    val requestId: String?
    val payload: D?
}
