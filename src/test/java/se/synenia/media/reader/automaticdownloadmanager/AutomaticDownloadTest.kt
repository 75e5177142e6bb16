package se.synenia.media.reader.automaticdownloadmanager

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import se.synenia.media.reader.activity.RunningApp
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage
import se.synenia.media.reader.database.IssuesDataSource
import se.synenia.media.reader.event.NotificationStatusChangedEvent
import se.synenia.media.reader.pushmessages.ReaderFcmListenerService
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Repository

/**
 * Automatic download of new issues in the started app: the titles the device asks for, then the
 * download a push starts. Native graphics keeps the running app's statics apart from the tests that
 * join parts of it themselves.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutomaticDownloadTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = RunningApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = RunningApp.stopServer()
    }

    @After
    fun stop() = RunningApp.stop()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun registeredTitlesAreKeptAndAnnounced() {
        RunningApp.launch<StartPageActivity>()
        val events = mutableListOf<NotificationStatusChangedEvent>()
        val subscriber = object {
            @Suppress("unused")
            fun onEvent(event: NotificationStatusChangedEvent) {
                events.add(event)
            }
        }
        // Registered before the call and unregistered right after it, so only events from this
        // registration are collected.
        EventBus.getDefault().register(subscriber)

        // blockingAwait waits for the registration to complete before the subscriber is removed
        // and the storage is read.
        AutomaticDownloadManagerImpl(AutomaticDownloadStorage()).registerAutomaticDownload(setOf(1)).blockingAwait()
        EventBus.getDefault().unregister(subscriber)

        assertEquals(listOf(1), StorageUtils.downloadOfflineTitles)
        // single fails the test if no event, or more than one, arrived.
        assertTrue(events.single().enabled)
    }

    @Test
    fun aFollowedTitlesNewIssueIsDownloadedWhenItsPushArrives() {
        RunningApp.launch<StartPageActivity>()
        // check throws if sign-in fails, so the rest never runs signed out.
        check(KoinJavaComponent.get<Repository>(Repository::class.java).authenticate("anna@example.com", "reader123", false).indicatesSuccess())
        AutomaticDownloadManagerImpl(AutomaticDownloadStorage()).registerAutomaticDownload(setOf(1)).blockingAwait()
        Preferences.setSilentPushUseMobileData(true)
        // The device's network counts as validated, so the work's network constraint is met.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        // setupService builds the service through its lifecycle; the data names title 1, the one
        // registered above, and the issue whose work is awaited below.
        Robolectric.setupService(ReaderFcmListenerService::class.java).onMessageReceived(
            RemoteMessage.Builder("reader").setData(mapOf("silent_push" to "1", "title_id" to "1", "issue_id" to "mp-2024-06-14")).build()
        )

        val workManager = WorkManager.getInstance(context)
        // The loop gives up with an IllegalStateException after 20 seconds.
        val deadline = System.currentTimeMillis() + 20_000
        // The unique work is named by the issue id; single fails if none or several are queued.
        while (workManager.getWorkInfosForUniqueWork("mp-2024-06-14").get().single().state != WorkInfo.State.SUCCEEDED) {
            check(System.currentTimeMillis() < deadline) { "the download work did not succeed" }
            // Idling the main looper runs posted main-thread work; the short sleep leaves time for
            // the worker threads.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The !! turns a missing row into a failure.
        assertTrue(IssuesDataSource.getIssue(IssueIdentifier(1, "mp-2024-06-14"))!!.availableOffline)
        assertEquals(listOf(1), Preferences.getDownloadedTitles())
    }
}
