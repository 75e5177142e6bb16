/*
 * Carries a URL with its host, and the one-argument constructor takes the host from the URL.
 */
package se.synenia.media.reader.replica.interstitials

import android.net.Uri

data class HostAndUrl(
    val host: String,
    val url: String,
) {
    constructor(
        url: String
    ) : this(
        requireNotNull(Uri.parse(url).host) {
            "Invalid url: $url"
        },
        url
    )
}
