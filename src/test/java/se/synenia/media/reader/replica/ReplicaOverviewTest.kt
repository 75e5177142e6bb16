/*
 * Opens ReplicaOverviewActivity the way the replica screen does and checks what it hands back when
 * a page is tapped. open sets up the app through ReplicaTestApp, downloads the issue and asserts
 * the download succeeded, then builds the activity with the app theme. tapRightPageOfTheSpread
 * waits for the page list, lays it out by hand, and clicks the right page of the only spread. The
 * tests read the result intent for the spread id, page id and issue identifier, before and after
 * the device is turned.
 */
package se.synenia.media.reader.replica

import se.synenia.media.reader.BareApplication
import android.app.Activity
import android.os.Looper
import androidx.core.content.IntentCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import se.synenia.media.reader.R
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCaseImpl
import se.synenia.media.reader.screens.replicaoverview.ReplicaOverviewActivity
import se.synenia.prenly.domain.model.IssueIdentifier

/** The page overview, as the replica screen opens it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class ReplicaOverviewTest {
    @get:Rule
    val backend = StandInBackend()

    private fun open(): ActivityController<ReplicaOverviewActivity> {
        ReplicaTestApp.start(backend, consent = ReplicaTestApp.consent(marketing = false))
        // The overview shows an issue that is already downloaded, so a failed download fails here
        // rather than as an empty list.
        assertTrue(runBlocking { DownloadIssueUseCaseImpl(PrenlyIssueManager.getInstance())(ReplicaTestApp.issue) }.isRight())
        val intent = ReplicaOverviewActivity.startActivityIntent(backend.context, ReplicaTestApp.issue, ReplicaTestApp.issue, 0)
        return Robolectric.buildActivity(ReplicaOverviewActivity::class.java, intent)
            .apply { get().setTheme(R.style.Theme_PrenlyReader) }.setup()
    }

    /** Taps the right page of the overview's one spread, once the issue's pages are listed. */
    private fun tapRightPageOfTheSpread(activity: ReplicaOverviewActivity) {
        val list = activity.findViewById<RecyclerView>(R.id.replica_overview_recyclerview)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls up to ten seconds until the adapter holds at least the three expected items.
        while ((list.adapter?.itemCount ?: 0) < 3) {
            check(System.currentTimeMillis() < deadline) { "no pages in the overview" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A manual measure and a 4000-pixel-tall layout create view holders for every position;
        // without them findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)

        // The issue's first page, its ad, then the spread of pages 2 and 3.
        val spread = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)?.itemView }
            .filterIsInstance<ReplicaOverviewSpread>().single()
        // single fails the test unless exactly one item is a ReplicaOverviewSpread.
        spread.rightPage.performClick()
        // Runs the click's work so the result is set before the test reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTappedPageGoesBackToTheReplicaScreen() {
        val activity = open().get()

        tapRightPageOfTheSpread(activity)

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The right page of spread 32 is page 3.
        assertEquals(32 to 3, result.getIntExtra("spreadId", -1) to result.getIntExtra("pageId", -1))
        assertEquals(ReplicaTestApp.issue, IntentCompat.getParcelableExtra(result, "IssueIdentifier", IssueIdentifier::class.java))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun turningTheDeviceKeepsTheOverviewsIssue() {
        val controller = open()
        RuntimeEnvironment.setQualifiers("+land")
        // The overview is recreated in landscape before the tap, so the issue must come through
        // the recreation.
        controller.recreate()

        tapRightPageOfTheSpread(controller.get())

        val result = shadowOf(controller.get()).resultIntent
        assertEquals(ReplicaTestApp.issue, IntentCompat.getParcelableExtra(result, "IssueIdentifier", IssueIdentifier::class.java))
    }
}
