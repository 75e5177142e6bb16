package se.synenia.media.reader.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Open a URL: try a non-browser app first (browsable intent), otherwise custom tabs.
 */
@JvmOverloads
fun Context.openAppOrBrowser(uri: Uri, headers: Map<String, String>? = null) {
    // first check if the url should be opened on another app
    if (openNonBrowserApp(uri)) {
        // A non-browser app took the uri, so no custom tab is opened.
        return
    }

    // if not we open a custom tab with the uri
    showCustomTabsWithWarmup(uri, headers)
}

/**
 * Returns true only when an activity was actually started; callers fall back to custom tabs on
 * false.
 */
fun Context.openNonBrowserApp(uri: Uri): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        openNonBrowserAppApi30(uri)
    } else {
        openNonBrowserAppCompat(uri)
    }
}

/**
 * Android 11+: MUST resolve non-browser handler via startActivity for this uri.
 * If a non-browser app exists, it will open. If only browsers exist, this does nothing.
 */
@RequiresApi(Build.VERSION_CODES.R)
private fun Context.openNonBrowserAppApi30(uri: Uri): Boolean {
    val implicit = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }

    return try {
        // With REQUIRE_NON_BROWSER the system throws instead of opening a browser, so the catch is
        // the browser-only path.
        startActivity(
            implicit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER)
        )
        true
    } catch (e: ActivityNotFoundException) {
        logI { "no action for url: $uri" }
        false
    }
}

/**
 * Pre-Android 11: Detect a non-browser app by set-difference:
 * packages that can open the URL (implicitly) minus packages that can open it via a browser-only probe.
 */
private fun Context.openNonBrowserAppCompat(uri: Uri): Boolean {
    val implicit = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    // Any https URI matches the browser filter, so this lists the installed browsers without
    // depending on the target uri.
    val browserProbe = Intent(Intent.ACTION_VIEW, Uri.fromParts("https", "", null)).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }

    val browserPackages = packageManager
        .queryIntentActivities(browserProbe, 0)
        .mapNotNullTo(mutableSetOf()) { it.activityInfo?.packageName }

    val candidatePackages = packageManager
        .queryIntentActivities(implicit, 0)
        .mapNotNullTo(mutableSetOf()) { it.activityInfo?.packageName }

    // Packages left here handle the uri but are not browsers; an empty set means only browsers can
    // open it.
    val nonBrowserPackages = (candidatePackages - browserPackages)

    return if (nonBrowserPackages.isNotEmpty()) {
        try {
            // The chooser may still offer browsers alongside the non-browser app, since the intent
            // itself is not restricted.
            startActivity(
                implicit
                    // no need to require non-browser on < R; set-difference already does that
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: ActivityNotFoundException) {
            logW { "no action for url: $uri" }
            false
        }
    } else {
        false
    }
}
