package se.synenia.media.reader.fragment

import android.content.ComponentName
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.testing.launchFragmentInContainer
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import se.synenia.media.audio.service.AudioService
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.RunningApp
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.screens.startpage.model.TabPage
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.web.JavascriptBridge
import se.synenia.media.reader.web.model.TYPE_REQUEST_USER
import se.synenia.prenly.domain.model.Repository

/** The web tab as the start page makes it, with the app's Koin over the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebFragmentTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = RunningApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = RunningApp.stopServer()
    }

    @After
    fun stop() = RunningApp.stop()

    private val url = "https://pages.example/news"
    private val app = RuntimeEnvironment.getApplication()

    /** A page with the bridge and the user's token header; no audio service for the bridge's player state. */
    private fun open(): WebView {
        // Binding to AudioService fails, so the bridge runs without a player.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, AudioService::class.java))
        val properties = TabPage.CustomTabProperties(true, true, listOf("X-Reader-Token"), url)
        var webView: WebView? = null
        launchFragmentInContainer<WebFragment>(WebFragment.newInstance("News", properties).arguments, R.style.Theme_PrenlyReader)
            .onFragment { webView = it.requireView().findViewById(R.id.web_view) }
        return webView!!
    }

    private fun post(webView: WebView, message: String): String {
        (shadowOf(webView).getJavascriptInterface("ReaderAppBridge") as JavascriptBridge).postMessage(message)
        // At most 300 rounds, each of 10 ms of looper time plus a 10 ms sleep, so at least three
        // seconds pass before giving up.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // the bridge may first pass on the user's consent; the answer carries the request's id
            shadowOf(webView).lastEvaluatedJavascript?.takeIf { "\"requestId\"" in it }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer")
    }

    @Test
    fun opensThePageWithItsJavascriptBridge() {
        check(KoinJavaComponent.get<Repository>(Repository::class.java).authenticate("anna@example.com", "reader123", false).indicatesSuccess())
        val webView = open()
        // Opening loads the configured URL with the signed-in user's token under the header named
        // in the properties.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(Preferences.getPrenlyToken(), shadowOf(webView).lastAdditionalHttpHeaders["X-Reader-Token"])

        val answer = post(webView, """{"type":"$TYPE_REQUEST_USER","requestId":"r1"}""")
        // The answer is a window.postMessage call that echoes the type and requestId, with the
        // user's jwt in its data.
        assertTrue(answer, answer.startsWith("window.postMessage({\"type\":\"$TYPE_REQUEST_USER\",\"requestId\":\"r1\",\"data\":{\"jwt\":\"ey"))
        // Its target origin is the page's origin, without the path.
        assertTrue(answer, answer.endsWith(", \"https://pages.example\");"))
    }

    @Test
    fun aLinkToTheAppsOwnWebAddressStaysInTheApp() {
        // With activity checks on, a started intent that resolves to no activity throws.
        shadowOf(app).checkActivities(true)
        val webView = open()

        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://reader.example/issue/wm-2024-06-08"))
        val opened = shadowOf(app).nextStartedActivity
        // The started intent resolves to the start page activity.
        assertEquals(StartPageActivity::class.java.name, app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
    }
}
