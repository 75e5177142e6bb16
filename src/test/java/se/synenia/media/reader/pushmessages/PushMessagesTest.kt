/*
 * Delivers push messages straight to a ReaderFcmListenerService built by Robolectric and checks
 * what the app does with them. A visible message posts a notification whose content intent opens
 * the deeplink from open_page and carries the message's metadata. A silent message enqueues unique
 * download work named after its issue and posts nothing. The server for RunningApp starts once for
 * the class, and the app is stopped after each test.
 */
package se.synenia.media.reader.pushmessages

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.core.content.IntentCompat
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import se.synenia.media.reader.activity.RunningApp
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.net.DownloadFromPushWorker

/**
 * Receiving a push message in the started app, as the app's messaging service hands it on. Native
 * graphics keeps the running app's statics apart from the tests that join parts of it themselves.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushMessagesTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = RunningApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = RunningApp.stopServer()
    }

    @After
    fun stop() = RunningApp.stop()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Read fresh on each access from the shadow NotificationManager, so it lists every
     * notification posted so far.
     */
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Builds the RemoteMessage from key-value pairs and calls onMessageReceived directly, as the
     * messaging service would on a delivery.
     */
    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.setupService(ReaderFcmListenerService::class.java)
            .onMessageReceived(RemoteMessage.Builder("reader").setData(mapOf(*data)).build())

    @Test
    fun `a visible message shows a notification that opens the page it names`() {
        receive(
            "title" to "New issue", "body" to "The Morning Post is out", "uid" to "m-1", "sent_at" to "2024-06-14T06:00:00Z",
            "open_page" to """{"type": "deeplink", "url": "reader://titles/1"}""",
        )
        val notification = notifications.single()
        assertEquals("New issue", shadowOf(notification).contentTitle)
        // savedIntent is the intent the notification's PendingIntent wraps, so its data is the
        // deeplink URL from open_page.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Uri.parse("reader://titles/1"), intent.data)
        val metadata = IntentCompat.getParcelableExtra(intent, NotificationUtils.EXTRA_PUSH_MESSAGE_METADATA, PushMessageMetadata::class.java)
        assertEquals("m-1", metadata!!.uid)
    }

    @Test
    fun `a silent message starts the download of its issue and shows nothing`() {
        // The start page is launched before the message arrives, so the app is running when the
        // silent push comes in.
        RunningApp.launch<StartPageActivity>()
        receive("silent_push" to "1", "title_id" to "1", "issue_id" to "mp-2024-06-14")
        // The unique work name is the message's issue_id. get() blocks until WorkManager answers,
        // and single() demands exactly one entry.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("mp-2024-06-14").get().single()
        assertTrue(DownloadFromPushWorker::class.java.name in work.tags)
        assertTrue(notifications.isEmpty())
    }
}
