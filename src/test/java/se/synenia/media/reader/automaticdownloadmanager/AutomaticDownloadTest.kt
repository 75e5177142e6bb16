package se.synenia.media.reader.automaticdownloadmanager

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.shadows.ShadowNetworkCapabilities
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage
import se.synenia.media.reader.database.IssuesDataSource
import se.synenia.media.reader.event.NotificationStatusChangedEvent
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.media.reader.BareApplication

/** Automatic download of new issues: the titles the device asks for, then the download a push starts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class AutomaticDownloadTest {
    @get:Rule
    val backend = StandInBackend()

    @Test
    fun registeredTitlesAreKeptAndAnnounced() {
        val events = mutableListOf<NotificationStatusChangedEvent>()
        val subscriber = object {
            @Suppress("unused")
            fun onEvent(event: NotificationStatusChangedEvent) {
                events.add(event)
            }
        }
        EventBus.getDefault().register(subscriber)

        AutomaticDownloadManagerImpl(AutomaticDownloadStorage()).registerAutomaticDownload(setOf(1)).blockingAwait()
        EventBus.getDefault().unregister(subscriber)

        assertEquals(listOf(1), StorageUtils.downloadOfflineTitles)
        assertTrue(events.single().enabled)
    }

    @Test
    fun aSilentPushDownloadsTheIssue() {
        backend.login("anna@example.com", "reader123")
        Preferences.setSilentPushUseMobileData(true)
        // The device's network counts as validated, so the work's network constraint is met.
        val connectivity = backend.context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Robolectric's application has no process name, so WorkManager is told which one is the app's.
        WorkManager.initialize(backend.context, Configuration.Builder().setDefaultProcessName(backend.context.packageName).build())
        PrenlyIssueManager.getInstance().setup()

        PrenlyIssueManager.getInstance().startDownloadIssueJob(backend.context, "1", "mp-2024-06-14", 0L)

        val workManager = WorkManager.getInstance(backend.context)
        val deadline = System.currentTimeMillis() + 20_000
        while (workManager.getWorkInfosForUniqueWork("mp-2024-06-14").get().single().state != WorkInfo.State.SUCCEEDED) {
            check(System.currentTimeMillis() < deadline) { "the download work did not succeed" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(IssuesDataSource.getIssue(IssueIdentifier(1, "mp-2024-06-14"))!!.availableOffline)
        assertEquals(listOf(1), Preferences.getDownloadedTitles())
    }
}
