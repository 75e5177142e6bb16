package se.synenia.media.reader.screens.archive

import se.synenia.media.reader.BareApplication
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl
import se.synenia.media.reader.archivefiltermanager.DisplayDate
import se.synenia.media.reader.event.OpenIssueEvent
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter.PublicationPreviewActions
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem
import se.synenia.media.reader.screens.adapter.items.RemovableItem
import se.synenia.media.reader.screens.adapter.items.SearchArticleItem
import se.synenia.media.reader.screens.adapter.items.SearchReplicaItem
import se.synenia.media.reader.screens.archive.models.ArchiveItemData
import se.synenia.media.reader.screens.await
import se.synenia.media.reader.screens.openApp
import se.synenia.media.reader.screens.waitFor
import se.synenia.media.reader.thread.EventBus
import se.synenia.prenly.domain.model.IssueIdentifier

/** The archive's jobs through its view model (the one ArchiveFragment shares with the activity). */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class ArchiveTest {
    @get:Rule
    val backend = StandInBackend()
    /**
     * Replaced before every test, so no test sees another's filters or query.
     */
    private lateinit var archive: ArchiveViewModel

    @Before
    fun setUp() {
        // openApp blocks until the titles have loaded, so they are in place before the model is
        // built.
        openApp(backend, RuntimeEnvironment.getApplication())
        archive = ArchiveViewModel(RuntimeEnvironment.getApplication())
    }

    /**
     * Issue ids of the issue rows only, in the order shown; the header and other rows are dropped.
     */
    private fun ArchiveItemData.issueIds() = items.filterIsInstance<IssueArchiveItem>().map { it.issueId }

    /**
     * Skips values whose data has not loaded, so an early empty value is not taken as a result.
     */
    private fun results(until: (ArchiveItemData) -> Boolean) = archive.searchResultStream.await { it.hasDataLoaded && until(it) }

    @Test
    fun browsesEveryIssueNewestFirstUnderItsHitCount() {
        // The header comes first, then six issues from three titles, newest date first. The two
        // 2024-06-14 issues keep mp before eh.
        val data = results { true }
        assertEquals("6 hits", (data.items[0] as HeaderArchiveItem).title)
        assertEquals(listOf("mp-2024-06-14", "eh-2024-06-14", "mp-2024-06-13", "eh-2024-06-12", "wm-2024-06-08", "mp-2023-06-14"), data.issueIds())
    }

    @Test
    fun filtersByTitleAndFromDate() {
        // A separate ArchiveFilterManagerImpl stores title 2 as the only selection; the model is
        // then notified.
        ArchiveFilterManagerImpl().setSelectedTitles(setOf(2))
        archive.notifyTitlesUpdated()
        // With title 2 and a from date of 13 June 2024, only eh-2024-06-14 remains, because
        // eh-2024-06-12 falls before that date.
        archive.setFromDate(LocalDate(2024, 6, 13))
        // Waits for a result of exactly one issue, since earlier values can still hold the
        // unfiltered list.
        assertEquals(listOf("eh-2024-06-14"), results { it.issueIds().size == 1 }.issueIds())
    }

    @Test
    fun datePickersAreBoundedByTheConfiguredEarliestDateAndTheOtherDate() {
        // test() subscribes TestObservers that record every picker request.
        val fromPicker = archive.openFromDateStream.test()
        val toPicker = archive.openToDateStream.test()
        // Order of steps: the to picker opens with nothing chosen, the to date is set to 10 June,
        // the from picker opens, the from date is set to 1 March, and the to picker opens again.
        // That gives two to-picker requests and one from-picker request.
        archive.toDateClicked()
        archive.setToDate(LocalDate(2024, 6, 10))
        archive.fromDateClicked()
        archive.setFromDate(LocalDate(2024, 3, 1))
        archive.toDateClicked()
        waitFor { fromPicker.values().size == 1 && toPicker.values().size == 2 }

        val earliest = LocalDate(2024, 1, 1)
        // The to picker's lower bound is the earliest date at first, then the chosen from date.
        assertEquals(listOf(earliest, LocalDate(2024, 3, 1)), toPicker.values().map { it.from.date })
        assertEquals(listOf(null, LocalDate(2024, 6, 10)), toPicker.values().map { it.selected.date })
        val from = fromPicker.values().single()
        assertEquals(earliest, from.from.date)
        // The from picker is capped by the to date chosen before it opened, and has no selection
        // of its own yet.
        assertEquals(DisplayDate.wrap(LocalDate(2024, 6, 10)), from.to)
        assertNull(from.selected.date)
    }

    @Test
    fun searchFindsArticlesAndReplicaPagesInTheSearchableTitles() {
        archive.searchQuery("traffic")
        val hits = results { data -> data.items.any { it is SearchArticleItem } }.items
        // The header counts both kinds of hit: one replica page and one article.
        assertEquals("2 hits", (hits[0] as HeaderArchiveItem).title)
        // The replica issue's hit is its article's page, with the article's box there to mark.
        val page = hits.filterIsInstance<SearchReplicaItem>().single()
        assertEquals(IssueIdentifier(1, "mp-2024-06-14") to 1, page.issueIdentifier to page.pageNumber)
        assertEquals(1, page.searchBoxes.searchBoxes.size)
        assertEquals(listOf("Traffic calm on the new bridge"), hits.filterIsInstance<SearchArticleItem>().map { it.headline })
    }

    @Test
    fun aSearchWithoutHitsShowsOnlyTheZeroHitsHeader() {
        archive.searchQuery("zeppelin")
        // Waits for the zero hits header itself, not just any loaded value.
        val data = archive.searchResultStream.await { data -> data.items.any { (it as? HeaderArchiveItem)?.title == "0 hits" } }
        // The header is the whole list; no browse rows remain beside it.
        assertEquals(1, data.items.size)
    }

    @Test
    fun opensAnIssue() {
        val opened = mutableListOf<OpenIssueEvent>()
        // An onEvent method taking OpenIssueEvent, registered on the bus; the test waits until it
        // has collected an event.
        val screen = object {
            fun onEvent(event: OpenIssueEvent) {
                opened.add(event)
            }
        }
        EventBus.getDefault().register(screen)
        val issue = IssueIdentifier(2, "eh-2024-06-14")
        // The preview item carries only the identifier, yet the event's issue has its full name.
        archive.handleAction(PublicationPreviewActions.OpenIssue(PublicationPreviewBrowsableItem(issue, null, null)))
        waitFor { opened.isNotEmpty() }
        EventBus.getDefault().unregister(screen)
        assertEquals("Evening Herald 14 June 2024", opened.single().mIssue.name)
    }

    @Test
    fun downloadsAnIssueAndDeletesTheDownload() {
        backend.login("anna@example.com", "reader123")
        val issue = IssueIdentifier(1, "mp-2024-06-14")
        val status = PrenlyIssueManager.getInstance().issueDownloadStatusFlow
        archive.handleAction(PublicationPreviewActions.DownloadClickAction(PublicationPreviewBrowsableItem(issue, null, null)))
        status.await { it[issue]?.downloadStatus == IssueManager.DownloadStatus.DOWNLOADED }
        // The archive rows, not just the issue manager, must show the downloaded status.
        val downloaded = results { data -> data.items.any { (it as? IssueArchiveItem)?.downloadProgress?.downloadStatus == IssueManager.DownloadStatus.DOWNLOADED } }
        assertTrue(downloaded.items.isNotEmpty())

        archive.deleteItemClicked(RemovableItem(issue))
        // Deletion is confirmed by any status other than DOWNLOADED, including a missing entry.
        status.await { it[issue]?.downloadStatus != IssueManager.DownloadStatus.DOWNLOADED }
    }
}
