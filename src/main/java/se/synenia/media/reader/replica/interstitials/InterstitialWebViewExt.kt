/*
 * Sets up a WebView to show an interstitial ad and loads that ad with the user's consent visible
 * to page scripts. Call setupInterstitialView first to set the settings, the clients and the touch
 * handling. loadInterstitialAdWithConsent then runs in the view lifecycle scope and reads the
 * first consent data. It installs a document-start script holding the consent JSON and loads the
 * ad markup inside a minimal page. The script handler is stored as a view tag, so each load
 * removes the earlier handler before adding its own.
 */
package se.synenia.media.reader.replica.interstitials

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.net.Uri
import android.view.MotionEvent
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import se.synenia.media.reader.R
import se.synenia.media.reader.base.ui.lifecycle.viewLifecycleOwner
import se.synenia.media.reader.base.ui.lifecycle.viewLifecycleScope
import se.synenia.media.reader.utils.serialization.getDefaultJson
import se.synenia.media.reader.web.InterceptWebViewClient
import se.synenia.media.reader.web.JavascriptBridge
import se.synenia.media.reader.web.model.UserConsent
import se.synenia.prenly.domain.model.InterstitialAd
import timber.log.Timber

@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
fun WebView.setupInterstitialView(interceptNavigation: Boolean = true) {
    val webSettings = settings
    webSettings.javaScriptEnabled = true
    webSettings.domStorageEnabled = true
    webSettings.builtInZoomControls = false
    webSettings.displayZoomControls = false
    webSettings.loadWithOverviewMode = true
    webSettings.setSupportZoom(false)
    webSettings.useWideViewPort = true

    webChromeClient = WebChromeClient()
    isVerticalScrollBarEnabled = false
    isHorizontalScrollBarEnabled = false
    isScrollContainer = false

    // Consume clicks without any action
    setOnClickListener { }

    // With interception on, only move and scroll events are consumed, so taps still reach the page
    // and InterceptWebViewClient handles its navigation. With it off, every touch is consumed.
    if (interceptNavigation) {
        webViewClient = InterceptWebViewClient()
        setOnTouchListener { _, event ->
            event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_SCROLL
        }
    } else {
        webViewClient = DisabledNavigationWebViewClient()
        // Consume all touch interaction
        setOnTouchListener { _, _ -> true }
    }
}

fun WebView.loadInterstitialAdWithConsent(interstitialAd: InterstitialAd,
                                          adViewModel: InterstitialAdViewModel,
                                          screenOrientation: Int = resources.configuration.orientation): Job =
    viewLifecycleOwner.viewLifecycleScope.launch {
        try {
            // Only the first emission is used, so later consent changes do not reload the ad. A
            // null hostAndUrl gives a null base URL and the wildcard origin rule.
            val (hostAndUrl, userConsent) = adViewModel.adConsentDataFlow.first()
            // Consent is applied before loading so the document-start script is registered before
            // the ad page begins.
            applyUserConsent(hostAndUrl?.url, userConsent)
            loadInterstitialAd(interstitialAd, hostAndUrl?.url, screenOrientation)
        } catch (ex: Exception) {
            // Failures from the flow or from loading are logged and not rethrown, so the returned
            // Job completes normally.
            Timber.e(ex)
        }
    }

/**
 * Puts the ad script in the body of a page with a device-width, non-scalable viewport, border-box
 * sizing and a zero-margin body.
 */
private fun wrapScript(script: String?) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>" +
        "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, " +
        "user-scalable=no\"/>" +
        "<style>* {-webkit-box-sizing: border-box; -moz-box-sizing: border-box; " +
        "box-sizing: border-box; } body { display: block; margin: 0; padding: 0; }</style>" +
        "</head><body>${script}</body></html>"

private fun WebView.loadInterstitialAd(interstitialAd: InterstitialAd,
                                       baseUrl: String?,
                                       screenOrientation: Int = resources.configuration.orientation) {
    loadDataWithBaseURL(
            baseUrl,
            wrapScript(
                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    interstitialAd.scriptPortrait ?: interstitialAd.scriptLandscape
                } else {
                    interstitialAd.scriptLandscape ?: interstitialAd.scriptPortrait
                }
            ),
            "text/html",
            "UTF-8",
            null
    )
}

private suspend fun WebView.applyUserConsent(appBaseUrl: String?, userConsent: UserConsent?) {
    // Remove and unregister the handler, if any
    dismiss(getTag(R.id.user_consent_script_handler) as? ScriptHandler)

    userConsent ?: return // Nothing to apply
    // The JSON encoding and URI parsing run on the Default dispatcher. Registration then happens
    // back in the caller's context.
    val (peek, allowedOriginRules) = withContext(Dispatchers.Default) {
        val injectScript = "window.PrenlyUserConsent = ${jsonInstance.encodeToString(UserConsent.serializer(), userConsent)};"
        val allowedOriginRules = appBaseUrl?.let {
            val uri = Uri.parse(appBaseUrl)
            JavascriptBridge.buildAllowedOrigins(uri)
        } ?: setOf("*")
        injectScript to allowedOriginRules
    }

    // The tag keeps the new handler so the next applyUserConsent call can remove it.
    setTag(R.id.user_consent_script_handler,
            JavascriptBridge.addDocumentStartJavaScript(this,
                    peek,
                    allowedOriginRules))
}

@SuppressLint("RequiresFeature")
private fun dismiss(scriptHandler: ScriptHandler?) {
    scriptHandler ?: return
    // A failed remove is only logged, so applying new consent still goes ahead.
    try {
        scriptHandler.remove()
    } catch (ex: Exception) {
        Timber.e(ex)
    }
}

private val jsonInstance =
    Json(Json.getDefaultJson()) {
        // Properties equal to their defaults are left out. ClassDiscriminatorMode.NONE adds no
        // type field, so the JS object holds only consent data.
        encodeDefaults = false
        classDiscriminatorMode = ClassDiscriminatorMode.NONE
    }
