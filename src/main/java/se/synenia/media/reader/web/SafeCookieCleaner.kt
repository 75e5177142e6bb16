package se.synenia.media.reader.web

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback

/**
 * Removes all cookies from a thread without a Looper: gives the thread one, runs it until the
 * removal has called back, then stops it.
 */
class SafeCookieCleaner(
    private val cookieManager: CookieManager,
    private val callback: ValueCallback<Boolean>
) : Thread() {
    override fun run() {
        // Quitting ends Looper.loop() below, so the thread finishes once the callback has run;
        // without it the thread would never end.
        Looper.prepare()
        cookieManager.removeAllCookies { removed ->
            callback.onReceiveValue(removed)
            Looper.myLooper()?.quitSafely()
        }
        Looper.loop()
    }
}
