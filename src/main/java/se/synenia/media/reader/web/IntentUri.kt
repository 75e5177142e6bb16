package se.synenia.media.reader.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import java.net.URISyntaxException

/**
 * Opens an intent: link in the app it names, or loads its fallback page when no app takes it.
 * Returns false for any other link.
 */
fun WebView.handleIntentUri(uri: Uri): Boolean {
    if (uri.scheme != "intent") return false
    val intent = try {
        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
    } catch (e: URISyntaxException) {
        return false
    }
    // A page may only reach what a browser may: a browsable activity, not a named component.
    intent.addCategory(Intent.CATEGORY_BROWSABLE)
    // The selector is cleared too: when one is set, the intent resolves through the selector, not
    // through the intent and its category.
    intent.component = null
    intent.selector = null
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Only an http or https fallback is loaded, so a fallback can't lead to another intent:
        // link or a script URL.
        intent.getStringExtra("browser_fallback_url")
            ?.takeIf { Uri.parse(it).scheme?.lowercase() in listOf("http", "https") }
            ?.let { loadUrl(it) }
    }
    // True even when nothing opened, so the WebView never loads the intent: link itself.
    return true
}
