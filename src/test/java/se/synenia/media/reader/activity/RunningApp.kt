package se.synenia.media.reader.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendServer

/**
 * The app as Android starts it, against the stand-in server: the manifest's Application (made by
 * Robolectric before each test), then the manifest's launcher activity.
 */
object RunningApp {
    var server: BackendServer? = null
        private set

    /** Before the Application starts: its API base URL then names the stand-in. */
    fun startServer() {
        // Port 0 takes any free port. The property must be set before the Application reads it.
        server = BackendServer.start(0).also { System.setProperty("reader.apiBaseUrl", it.baseUrl()) }
    }

    fun stopServer() {
        server?.close()
        System.clearProperty("reader.apiBaseUrl")
    }

    /**
     * These are the controllers of every activity the test launched; stop closes them.
     */
    private val launched = mutableListOf<ActivityController<*>>()

    /**
     * The test's activities and the Application's Koin end with the test, as the app's process
     * would: no activity of an earlier test still listens on the app's EventBus, and what their end
     * posts to the main thread runs before the next test clears the main looper.
     */
    fun stop() {
        // Closing a controller takes its activity through to destroyed.
        launched.forEach { it.close() }
        launched.clear()
        // This runs what the destroyed activities posted, before the next test clears the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle()
        // Koin refuses to start twice, so it is stopped here to let the next test's Application
        // start it again.
        stopKoin()
    }

    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        // The `!!` fails if the manifest has no launcher activity.
        return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    }

    /** Starts the activity the intent names, as Android would (created, started, resumed, shown). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent = launcherIntent()): ActivityController<T> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().also { launched += it }

    /** Clicks the shown view with the text. */
    fun click(root: View, text: String) {
        fun find(view: View): View? = when {
            // Hidden subtrees are skipped, so a hidden view with the same text is never clicked.
            // The first match depth first wins.
            !view.isShown -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // The `!!` fails when no shown view has the text.
        find(root)!!.performClick()
    }

    /** The texts of the shown text views, top to bottom. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // Blank texts are left out.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
