/*
 * Checks two web paths that share one lazily created WebView. First, InterceptWebViewClient takes
 * an outside https link away from the WebView and starts it as a Custom Tabs intent. Second,
 * JavascriptBridge answers a message type it does not handle by posting the message back with an
 * error, evaluated as script in the WebView and addressed to the page's origin.
 */
package se.synenia.media.reader.web

import se.synenia.media.reader.BareApplication
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.account.service.PrenlyUserDataProvider
import se.synenia.media.reader.account.service.PrenlyUserManagerProvider
import se.synenia.media.reader.audio.AudioHost
import se.synenia.media.reader.consentmanagement.TestConsent

@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class WebPageLinksAndBridgeTest {
    @get:Rule val backend = StandInBackend()
    /**
     * The backend rule's context is used as the Application whose package manager and started
     * activities the shadows inspect.
     */
    private val app get() = backend.context as Application
    private val webView by lazy { WebView(app) }

    @Test
    fun anOutsideLinkOfAPageOpensInACustomTab() {
        // A browser that takes https links; without the browsable category no app but a browser
        // opens them (this host does not tell browsers from other apps).
        val browser = ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // With activity checking on, starting an activity that no registered activity resolves
        // fails, so the intent must match the browser's filter above.
        shadowOf(app).checkActivities(true)

        @Suppress("DEPRECATION")
        assertTrue(InterceptWebViewClient().shouldOverrideUrlLoading(webView, "https://outside.example/story"))
        // The started intent carries the link as its data and the session extra that Custom Tabs
        // intents carry.
        val tab = shadowOf(app).nextStartedActivity
        assertEquals("https://outside.example/story", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun theBridgeRefusesAMessageItDoesNotKnow() {
        TestConsent.load(app)
        AudioHost()
        // Both navigation callbacks do nothing; an unknown message reaches neither of them.
        val navigation = object : JavascriptBridge.NavigationController {
            override fun showSubscriptionRequiredAlert() = Unit
            override fun showConsentDialog() = Unit
        }
        JavascriptBridge(PrenlyUserDataProvider(), PrenlyUserManagerProvider(), "https://pages.example/news", webView, navigation)
            .postMessage("""{"type":"no_such_request","requestId":"r2"}""")
        // The reply is evaluated on the main looper, so the looper is idled before its last
        // evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            "window.postMessage({\"type\":\"no_such_request\",\"requestId\":\"r2\",\"error\":\"rejected\"}, \"https://pages.example\");",
            shadowOf(webView).lastEvaluatedJavascript,
        )
    }
}
