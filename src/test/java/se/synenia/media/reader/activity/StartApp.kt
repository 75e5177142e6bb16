package se.synenia.media.reader.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.bottomnavigation.BottomNavigationView
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import se.synenia.media.reader.R
import se.synenia.media.reader.screens.waitFor
import se.synenia.media.reader.screens.startpage.StartPageFragment
import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.media.reader.titlemanager.storage.TitleStorage
import se.synenia.media.reader.utils.Preferences

/**
 * The README's start command (`-Dtest=StartApp`; not one of the tests): starts the stand-in server,
 * then the app from its manifest, prints the texts on the screen and saves a screenshot to the file
 * named by -Dscreenshot (default app/target/start-page.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    companion object {
        /** Before the Application starts, so that it talks to the stand-in. */
        @BeforeClass @JvmStatic fun startServer() = RunningApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = RunningApp.stopServer()
    }

    @Test
    fun start() {
        // RunningApp.stop runs even on failure, so Koin and the activities are ended.
        try {
            // As on a later start: the first-run steps are over, the user's title is the first one.
            Preferences.setAppStartedBefore(true)
            // Both preferences are set before launch so the start reads them.
            TitleStorage().setUserTitle(UserTitleSelection.SelectedTitle(1))
            val activity = RunningApp.launch<StartPageActivity>().get()
            val tabs = activity.findViewById<BottomNavigationView>(R.id.tab_bar)
            val root = activity.window.decorView
            waitFor { tabs.menu.size() > 0 }
            // The splash screen fades out two seconds after the start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // single fails unless exactly one start page fragment is there.
            val home = activity.supportFragmentManager.fragments.filterIsInstance<StartPageFragment>().single().requireView()
            println("Start page: " + RunningApp.texts(home))
            println("Tabs: " + (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title })
            // The default is relative to the working directory. The absolute path is printed so
            // the file can be found.
            val file = File(System.getProperty("screenshot", "target/start-page.png")).absoluteFile
            // Native graphics mode gives the drawing real pixels. The size is that of the decor
            // view, which the screen qualifiers set at 411 by 891 dp.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        } finally {
            RunningApp.stop()
        }
    }
}
