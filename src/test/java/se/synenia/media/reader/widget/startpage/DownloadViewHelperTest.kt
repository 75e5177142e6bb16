/*
 * Builds a DownloadViewHelper over four plain views, in the order download, delete, spinner and
 * corner. It then walks one issue of title 2 from not downloaded, through downloading, to
 * downloaded, and finally asks for its removal. The visibilities come from the issue's entry in
 * IssueInfoCache and from PrenlyIssueManager, which is set up first. The download button starts a
 * download. The delete button only posts a StartPageAskRemoveIssueEvent, which this test catches
 * on the EventBus.
 */
package se.synenia.media.reader.widget.startpage

import se.synenia.media.reader.BareApplication
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.event.StartPageAskRemoveIssueEvent
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.podcasts.idleUntil
import se.synenia.media.reader.thread.EventBus
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo

/** A start-page tile's download and delete buttons over the issue manager, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class DownloadViewHelperTest {
    @get:Rule
    val backend = StandInBackend()

    /**
     * Collects each removal request delivered to it, in delivery order.
     */
    class DeleteRequests {
        val events = mutableListOf<StartPageAskRemoveIssueEvent>()
        fun onEvent(event: StartPageAskRemoveIssueEvent) {
            events += event
        }
    }

    @Test
    fun anIssueIsDownloadedFromItsTileThenItsDeletionIsAskedFor() {
        PrenlyIssueManager.getInstance().setup()
        val issue = IssueIdentifier(2, "eh-2024-06-14")
        // Seeds the cache with the issue's info, so that both the helper and the download find the
        // issue.
        IssueInfoCache.update(IssueInfo(2, "eh-2024-06-14"))
        val views = List(4) { View(RuntimeEnvironment.getApplication()) }
        // Destructured in list order, so every visibility list below reads as download, delete,
        // spinner, corner.
        val (download, delete, spinner, corner) = views
        val helper = DownloadViewHelper(download, delete, spinner, corner, true)
        helper.updateViews(issue)
        // Before any download, the download button and the corner are shown, and delete and the
        // spinner are gone.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE), views.map { it.visibility })

        download.performClick()
        // The click swaps the download button for the spinner at once, before the download
        // finishes.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE), views.map { it.visibility })
        // Waits until the stored issue is available offline and the manager no longer counts it as
        // downloading.
        idleUntil { IssueInfoCache.get(issue)!!.isAvailableOffline() && !PrenlyIssueManager.getInstance().isDownloadingIssue(IssueInfoCache.get(issue)) }
        // The start page binds its tiles again when the issue's stored state changes.
        helper.updateViews(issue)
        // Once the issue is downloaded, delete replaces the download button and the spinner is
        // hidden again.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE), views.map { it.visibility })

        val requests = DeleteRequests().also { EventBus.getDefault().register(it) }
        delete.performClick()
        // Delete asks for removal through exactly one event that names the issue; it does not
        // remove the issue itself.
        assertEquals(issue, requests.events.single().issueInfo.identifier)
    }
}
