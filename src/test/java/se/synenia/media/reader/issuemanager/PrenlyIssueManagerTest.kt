/*
 * Runs PrenlyIssueManager against the StandInBackend rule, signing in where a test needs access.
 * The download helper passes a Recorder callback to downloadIssue. It blocks until the callback
 * ends and the manager no longer reports the download, so every later assertion sees the finished
 * state. Other tests read the download list from the database, delete an issue, page through
 * archive search and check access per issue.
 */
package se.synenia.media.reader.issuemanager

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.database.IssuesDataSource
import se.synenia.media.reader.event.IssueManagerDeletedEvent
import se.synenia.media.reader.issuemanager.query.SearchQuery
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo
import se.synenia.media.reader.BareApplication

/** Downloads, the downloaded list, deletion, archive search and access, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class PrenlyIssueManagerTest {
    @get:Rule
    val backend = StandInBackend()

    private val issue = IssueIdentifier(1, "mp-2024-06-14")
    private lateinit var manager: PrenlyIssueManager

    @Before
    fun setUp() {
        // The shared instance is set up again before each test.
        manager = PrenlyIssueManager.getInstance().apply { setup() }
    }

    /**
     * Downloads the issue and waits until the download has ended: the manager stores the issue's
     * state after its caller's callback, before the download leaves the service's list.
     */
    private fun download(id: IssueIdentifier): Recorder = Recorder().also {
        manager.downloadIssue(id, it)
        // Fails if neither onDownloaded nor onAccessDenied came within ten seconds.
        assertTrue(it.done.await(10, TimeUnit.SECONDS))
        while (manager.isDownloadingIssue(IssueInfo(id.titleId, id.issueId!!))) Thread.sleep(10)
    }

    @Test
    fun downloadReportsProgressAndKeepsTheIssueInTheDatabase() {
        backend.login("anna@example.com", "reader123")
        val recorder = download(issue)

        assertEquals(listOf(issue), recorder.downloaded)
        assertEquals(100, recorder.progress.last())
        val stored = IssuesDataSource.getIssue(issue)!!
        assertTrue(stored.availableOffline && stored.textDownloaded && stored.downloadedDate != null)
        assertEquals("Morning Post 14 June 2024", stored.name)
        assertEquals("Morning Post 14 June 2024", StorageUtils.loadIssueFromDisk(issue)!!.name)
        assertTrue(StorageUtils.getArticlesFromDisk(issue).all { !it.document.isNullOrEmpty() })
        assertEquals(IssueManager.DownloadStatus.DOWNLOADED, manager.issueDownloadStatusFlow.blockingFirst()[issue]!!.downloadStatus)
    }

    @Test
    fun downloadedIssuesAreListedFromTheDatabase() {
        backend.login("anna@example.com", "reader123")
        download(issue)
        // Statics are reset after the download, so the listing below starts from what the download
        // stored.
        backend.resetStatics()

        val listed = PrenlyIssueManager.getInstance().downloadedIssuesStream().blockingFirst()
        assertEquals(listOf(issue), listed.map { it.identifier })
    }

    @Test
    fun deletingAnIssueRemovesItsRowsAndFiles() {
        backend.login("anna@example.com", "reader123")
        download(issue)
        val deleted = mutableListOf<IssueIdentifier>()
        val subscriber = object {
            @Suppress("unused")
            fun onEvent(event: IssueManagerDeletedEvent) {
                deleted.add(event.issueIdentifier)
            }
        }
        EventBus.getDefault().register(subscriber)

        // The events and storage are checked right after this call returns.
        manager.deleteDownloadedIssue(issue)
        EventBus.getDefault().unregister(subscriber)

        assertTrue(IssuesDataSource.getAllDownloadedIssues().isEmpty())
        // The row itself stays; only its text is marked as no longer downloaded.
        assertFalse(IssuesDataSource.getIssue(issue)!!.textDownloaded)
        assertFalse(StorageUtils.issueDirectory(issue).exists())
        // The status map no longer holds the issue at all.
        assertNull(manager.issueDownloadStatusFlow.blockingFirst()[issue])
        assertEquals(listOf(issue), deleted)
    }

    @Test
    fun downloadWithoutAccessTakesTheAccessDeniedPath() {
        // There is no login here, so the backend refuses access and onAccessDenied ends the wait.
        val recorder = download(issue)

        assertTrue(recorder.accessDenied)
        assertTrue(recorder.downloaded.isEmpty())
        // Nothing was stored: there is no row and no issue directory.
        assertNull(IssuesDataSource.getIssue(issue))
        assertFalse(StorageUtils.issueDirectory(issue).exists())
    }

    @Test
    fun archiveSearchPagesWithLimitAndOffset() {
        val query = SearchQuery(listOf(1, 2), "bridge", null, null)
        // Four results from offset 0 give the full list to compare against.
        val all = manager.searchArchiveItems(query, 4, 0).data
        // Limit 1 at offset 2 must return only the third entry of the full list, while totalCount
        // still counts all four matches.
        val page = manager.searchArchiveItems(query, 1, 2).data

        assertEquals(4, page.totalCount)
        assertEquals(listOf(all.entries[2]), page.entries)
    }

    @Test
    fun accessIsCheckedForTheIssue() {
        // Without a login, the first issue's access comes back without an error and the second's
        // as an AccessDeniedError.
        assertNull(manager.hasAccessStream("eh-2024-06-14").blockingGet().error)
        assertTrue(manager.hasAccessStream("eh-2024-06-12").blockingGet().error is HttpError.AccessDeniedError)
    }

    /**
     * The latch is counted down by whichever of onAccessDenied and onDownloaded ends the download;
     * progress and downloaded ids are kept in the order reported.
     */
    private class Recorder : IssueManager.DownloadIssueCallback {
        val done = CountDownLatch(1)
        val progress = mutableListOf<Int>()
        val downloaded = mutableListOf<IssueIdentifier>()
        var accessDenied = false

        override fun onAccessDenied() {
            accessDenied = true
            done.countDown()
        }

        override fun onDownloadProgress(percent: Int) {
            progress.add(percent)
        }

        override fun onDownloadStarted() {}

        override fun onDownloaded(issueIds: Array<IssueIdentifier>) {
            downloaded.addAll(issueIds)
            done.countDown()
        }

        override fun onFail(throwable: Throwable) {
            // A failure becomes an AssertionError thrown from the callback.
            throw AssertionError(throwable)
        }
    }
}
