/*
 * Starts the app with its API base URL pointing at a port whose server is already closed, so the
 * first start gets no app configuration. Once the retry view is shown with no tabs, a server is
 * started on that same port, and a tap on Retry must load the tabs and hide the view.
 */
package se.synenia.media.reader.activity

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import se.synenia.media.reader.R
import se.synenia.media.reader.screens.waitFor
import stubs.backend.BackendServer

/** The first start while the server cannot be reached: with no app configuration the start page offers a retry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MissingAppConfigTest {
    companion object {
        private var port = 0

        /** A port where no server answers yet. */
        @BeforeClass @JvmStatic fun noServer() {
            // Port 0 lets the server take a free port. Closing it at once leaves nothing listening
            // there while the number is kept for the later server.
            val closed = BackendServer.start(0).apply { close() }
            port = closed.port()
            System.setProperty("reader.apiBaseUrl", closed.baseUrl())
        }

        @AfterClass @JvmStatic fun clear() {
            System.clearProperty("reader.apiBaseUrl")
        }
    }

    private var server: BackendServer? = null

    @After
    fun stop() {
        RunningApp.stop()
        // Still null if the test ended before the server was started.
        server?.close()
    }

    @Test
    fun withoutAnAppConfigurationTheStartPageOffersARetry() {
        val activity = RunningApp.launch<StartPageActivity>().get()
        val retryView = activity.findViewById<View>(R.id.no_app_config_view)
        val tabs = activity.findViewById<BottomNavigationView>(R.id.tab_bar).menu
        waitFor { retryView.isShown }
        assertEquals(0, tabs.size())
        // With no tabs there is no My content to offer.
        assertFalse("My content" in RunningApp.texts(retryView))
        // Started on the very port the base URL names, so the retry now reaches a server.
        server = BackendServer.start(port)
        RunningApp.click(retryView, "Retry")
        waitFor { tabs.size() > 0 && !retryView.isShown }
    }
}
