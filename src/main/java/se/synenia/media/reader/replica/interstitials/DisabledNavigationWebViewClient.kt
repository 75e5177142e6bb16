package se.synenia.media.reader.replica.interstitials

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the web view on its page: no link or script can navigate it anywhere. */
class DisabledNavigationWebViewClient : WebViewClient() {
    /**
     * Returning true cancels every navigation the page starts. A loadUrl call from code still
     * loads.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
}
