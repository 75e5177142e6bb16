/*
 * Pairs an optional host and URL with the optional user consent that goes with it.
 */
package se.synenia.media.reader.replica.interstitials

import se.synenia.media.reader.web.model.UserConsent

data class AdConsentData(
    val hostAndUrl: HostAndUrl?,
    @Suppress("unused") val userConsent: UserConsent?
)
