/*
 * Writes the euconsent-v2 cookie into the WebView cookie store for each host and consent pair from
 * the flow. When the host changes, it first blanks the cookie on the previous host. The last host
 * seen is kept between emissions, and nothing runs until start is collected.
 */
package se.synenia.media.reader.replica.interstitials

import android.webkit.CookieManager

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach

import okhttp3.Cookie

import se.synenia.media.reader.web.model.UserConsent

import kotlinx.coroutines.Dispatchers
import timber.log.Timber

class CookieUpdater(
    private val baseUrlAndConsentFlow: Flow<AdConsentData>,
) {
    companion object {
        private const val CONSENT_COOKIE_NAME = "euconsent-v2"
    }

    private val currentDomain: AtomicReference<HostAndUrl?> = AtomicReference(null)

    private fun setCookie(
        url: HostAndUrl,
        consent: UserConsent?,
        flushNecessary: Boolean = true
    ) {
        val cookie = Cookie.Builder()
            .name(CONSENT_COOKIE_NAME)
            .value(consent?.tcString ?: "")
            .domain(url.host)
            .secure()
            .build()
            .toString()

        CookieManager.getInstance().apply {
            setCookie(url.url, cookie)

            // The deletion passes false, so the flush is left to the write that follows when there
            // is a new host.
            if (flushNecessary) {
                flush()
            }
        }
    }

    suspend fun start() = baseUrlAndConsentFlow.onEach { (hostAndUrl, consent) ->
        val oldDomain = currentDomain.getAndSet(hostAndUrl)
        if (oldDomain != hostAndUrl) {
            if (oldDomain != null) {
                // Delete cookie from old domain
                setCookie(oldDomain, null, false)
            }
        }

        hostAndUrl?.let { setCookie(it, consent) }

    }.catch { Timber.e("CookieUpdater exception: $it") }
        .flowOn(Dispatchers.IO)
        .collect()

}
