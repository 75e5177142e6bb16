package se.synenia.media.reader.pushmessages.entity

import android.net.Uri
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a push notification leads, from its open_page payload: {"type": "deeplink", "url": ...} or {"type": "custom_tab", "base_url": ..., "url": ...}. */
@Serializable
sealed class NotificationDestinationTarget {
    /** The uri the start page opens. */
    abstract val uri: Uri?

    /** A link into the app. */
    @Serializable
    @SerialName("deeplink")
    data class DeepLink(val url: String) : NotificationDestinationTarget() {
        // Parsed on every read. Uri.parse does not validate, so a malformed url gives an odd Uri
        // rather than an error.
        override val uri: Uri get() = Uri.parse(url)
    }

    /** A page under the start-page custom tab whose address is baseUrl. */
    @Serializable
    @SerialName("custom_tab")
    data class CustomTab(@SerialName("base_url") val baseUrl: String, val url: String? = null) : NotificationDestinationTarget() {
        val baseUri: Uri get() = Uri.parse(baseUrl)
        /**
         * Null when the payload has no url, which leaves only the base address.
         */
        override val uri: Uri? get() = url?.let(Uri::parse)
    }
}
