/*
 * Sends each navigation in a WebView to openAppOrBrowser instead of loading it in place; both
 * callback overloads share interceptLoad, and only the request-based one passes on headers.
 */
package se.synenia.media.reader.web

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class InterceptWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest?
    ): Boolean = interceptLoad(view, request?.url, request?.requestHeaders)

    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean =
        interceptLoad(view, url?.let { Uri.parse(it) })

    open fun interceptLoad(
        view: WebView,
        uri: Uri?,
        headers: Map<String, String>? = null
    ): Boolean {
        // A null URI returns false so the WebView loads as usual; returning true means the load
        // was handled here.
        uri ?: return false
        val context = view.context
        context.openAppOrBrowser(uri, headers)
        return true
    }
}
