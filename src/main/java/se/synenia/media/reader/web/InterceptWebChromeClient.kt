/*
 * Sends popup windows that a user gesture opens into one hidden WebView, whose
 * InterceptWebViewClient handles their navigation, so no new window is shown.
 */
package se.synenia.media.reader.web

import android.app.Activity
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebView.WebViewTransport

class InterceptWebChromeClient(private val activity: Activity) : WebChromeClient() {
    private val webViewClient = InterceptWebViewClient()
    private val interceptWebView: WebView by lazy {
        WebView(activity).apply {
            webViewClient = this@InterceptWebChromeClient.webViewClient
        }
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Popups without a user gesture get the default handling; one lazily created WebView is
        // reused for every popup that is intercepted.
        if (!isUserGesture) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        val transport = resultMsg?.obj

        (transport as? WebViewTransport)?.webView = interceptWebView
        resultMsg?.sendToTarget()
        return true
    }
}
