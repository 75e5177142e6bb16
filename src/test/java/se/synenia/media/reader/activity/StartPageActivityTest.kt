package se.synenia.media.reader.activity

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import se.synenia.media.reader.R
import se.synenia.media.reader.access.waitFor

/**
 * The app's start and the start page's jobs, from the manifest, against the stand-in server. Native
 * graphics draws the screen as a device would (and keeps the running app's statics apart from the
 * other tests').
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartPageActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = RunningApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = RunningApp.stopServer()
    }

    @After
    fun stop() = RunningApp.stop()

    private fun startedApp(): StartPageActivity {
        val activity = RunningApp.launch<StartPageActivity>().get()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.tab_bar)
        waitFor { tabs.menu.size() > 0 && "Morning Post" in RunningApp.texts(activity.window.decorView) }
        return activity
    }

    @Test
    fun startsToTheStartPageWithItsTabsAndTheTitles() {
        val activity = startedApp()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.tab_bar).menu
        assertEquals(listOf("Home", "Archive", "My content", "Podcasts", "More"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        assertTrue(RunningApp.texts(activity.window.decorView).containsAll(listOf("Morning Post", "Evening Herald")))
    }
}
