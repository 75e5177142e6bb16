/*
 * Checks the My content screen's downloads and favourites through DownloadedViewModel,
 * FavoritesViewModel and the sorter they list with, plus MyContentFragment's tabs as the
 * configuration turns favourites off and on. Each test starts from openApp on a fresh backend;
 * some first log a user in. State is read by awaiting the view models' streams and state flows,
 * and the fragment test changes the stored configuration and waits for the visible child fragment
 * to follow.
 */
package se.synenia.media.reader.screens.mycontent

import se.synenia.media.reader.BareApplication
import androidx.core.view.isVisible
import androidx.fragment.app.testing.launchFragmentInContainer
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import se.synenia.media.reader.R
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem
import se.synenia.media.reader.screens.adapter.items.RemovableItem
import se.synenia.media.reader.screens.await
import se.synenia.media.reader.screens.mycontent.downloaded.DownloadedFragment
import se.synenia.media.reader.screens.mycontent.downloaded.DownloadedViewModel
import se.synenia.media.reader.screens.mycontent.favorites.FavoritesFragment
import se.synenia.media.reader.screens.mycontent.favorites.FavoritesSideEffect
import se.synenia.media.reader.screens.mycontent.favorites.FavoritesViewAction
import se.synenia.media.reader.screens.mycontent.favorites.FavoritesViewModel
import se.synenia.media.reader.screens.openApp
import se.synenia.media.reader.screens.waitFor
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo

/** My content's favourites and downloads, through the view models its two tabs use. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class MyContentTest {
    @get:Rule
    val backend = StandInBackend()

    @Before
    fun setUp() = openApp(backend, RuntimeEnvironment.getApplication())

    @Test
    fun listsDownloadsNewestFirstAndDeletesOne() {
        backend.login("anna@example.com", "reader123")
        // The names follow download order: older is downloaded first, newer second.
        val older = IssueIdentifier(1, "mp-2024-06-14")
        val newer = IssueIdentifier(1, "mp-2024-06-13")
        val status = PrenlyIssueManager.getInstance().issueDownloadStatusFlow
        for (issue in listOf(older, newer)) {
            PrenlyIssueManager.getInstance().downloadIssue(issue)
            // Each download must finish before the next starts, so the two get separate download
            // times.
            status.await { it[issue]?.downloadStatus == IssueManager.DownloadStatus.DOWNLOADED }
        }
        val downloads = DownloadedViewModel(RuntimeEnvironment.getApplication())

        // Three items are the header plus the two downloaded issues.
        val listed = downloads.itemsStream.await { it.items.size == 3 }.items
        assertEquals("2 downloaded publications", (listed[0] as HeaderArchiveItem).title)
        assertEquals(listOf(newer, older), listed.filterIsInstance<IssueArchiveItem>().map { it.issueIdentifier })

        downloads.deleteItemClicked(RemovableItem(newer))
        // Deleting the newer download leaves only the older one listed.
        downloads.itemsStream.await { it.items.filterIsInstance<IssueArchiveItem>().map { item -> item.issueIdentifier } == listOf(older) }
    }

    @Test
    fun downloadsSortNewestFirstWithInsertsAfterTheirParentAndUndatedFirst() {
        val day = DateTime(2024, 6, 14, 8, 0)
        fun info(id: String, downloaded: DateTime?, inserts: List<IssueInfo> = emptyList()) =
            IssueInfo(1, id, downloadedDate = downloaded, insertIssues = inserts)
        // insert and parent share a download time; later is an hour after them.
        val insert = info("insert", day)
        val parent = info("parent", day, listOf(insert))
        val later = info("later", day.plusHours(1))
        val undated = info("undated", null)

        val sorted = MyContentIssueInfoSorter.sortIssuesOnDownloadDate(mutableListOf(insert, parent, later, undated))
        // Undated comes first, then newest first, and insert directly after parent even though it
        // is in parent's insertIssues and not sorted by its own time.
        assertEquals(listOf("undated", "later", "parent", "insert"), sorted.map { it.id })
    }

    @Test
    fun listsFavouriteTitlesAndOpensOnesPage() {
        backend.login("bo@example.com", "herald2024")
        // check throws unless the favourite was added, so later steps see title 2 as a favourite.
        check(TitleManagerImpl.getInstance().addFavorite(2).blockingFirst().indicatesSuccess())
        val favorites = FavoritesViewModel.TitlesOverviewViewModelFactory(RuntimeEnvironment.getApplication())
            .create(FavoritesViewModel::class.java)
        val effects = mutableListOf<FavoritesSideEffect>()
        val scope = CoroutineScope(Dispatchers.Main)
        // Side effects are collected from the start, before any action is posted, so none is
        // missed.
        scope.launch { favorites.container.sideEffectFlow.collect { effects.add(it) } }

        favorites.postAction(FavoritesViewAction.ViewLoaded)
        // ViewLoaded starts loading, and the list is filled in asynchronously.
        waitFor { favorites.container.stateFlow.value.overviewtitles.isNotEmpty() }
        assertEquals(listOf("Evening Herald"), favorites.container.stateFlow.value.overviewtitles.map { it.displayName })
        favorites.postAction(FavoritesViewAction.TitleClickedLoaded(2))
        waitFor { effects.isNotEmpty() }
        // Collection is stopped once the effect has arrived, so the coroutine does not outlive the
        // test.
        scope.cancel()
        assertEquals(FavoritesSideEffect.OpenTitlePageEffect(2), effects.single())
    }

    @Test
    fun favoritesTurnedOffAndOnAgainOpenFromTheirTab() {
        val repository = ConfigurationRepositoryFactory.getRepo()
        val configuration = repository.storedConfiguration!!
        fun favorites(enabled: Boolean) =
            repository.setConfiguration(configuration.copy(titlePage = configuration.titlePage.copy(favoriteTitlesEnabled = enabled)))
        lateinit var fragment: MyContentFragment
        launchFragmentInContainer<MyContentFragment>(themeResId = R.style.Theme_PrenlyReader).onFragment { fragment = it }
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.my_content_tab_layout)
        // The one child fragment shown, or null when there are none or several.
        fun shown() = fragment.childFragmentManager.fragments.singleOrNull()

        favorites(false)
        // With favourites off, the tabs are hidden and the downloads list is shown alone.
        waitFor { shown() is DownloadedFragment && !tabs.isVisible }
        favorites(true)
        waitFor { tabs.isVisible }
        tabs.getTabAt(0)!!.select()

        // Tab 0 is the favourites tab once favourites are on again.
        waitFor { shown() is FavoritesFragment }
    }
}
