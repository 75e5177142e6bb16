/*
 * Drives a title page's view model against the backend rule, building it the way the screen does
 * and watching both its state flow and its side-effect flow. Each test calls open first: it builds
 * the model, starts a collector that appends every side effect to the shared effects list, and
 * posts ViewLoaded. The loaded helper then waits on the state flow until the loaded data holds
 * issue rows. Tests that post a further action pass loaded a predicate, so they wait for the state
 * that action produces. The collectors run in a main-dispatcher scope that is cancelled after each
 * test.
 */
package se.synenia.media.reader.screens.titlepage

import se.synenia.media.reader.BareApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.screens.adapter.items.BigTitleItem
import se.synenia.media.reader.screens.adapter.items.CollapsibleTextItem
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem
import se.synenia.media.reader.screens.openApp
import se.synenia.media.reader.screens.waitFor
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.prenly.domain.model.IssueIdentifier

/** A title's page through its view model, built by the factory TitlePageFragment uses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class TitlePageTest {
    @get:Rule
    val backend = StandInBackend()
    /**
     * Owns the side-effect collectors launched by open; tearDown cancels it, so no collector
     * outlives its test.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Receives the side effects of every page opened in the test, in emission order; the tests
     * that read it open one page and expect a single entry.
     */
    private val effects = mutableListOf<TitlePageSideEffect>()

    /**
     * Runs before each test, so the app is set up over this test's backend rule before any view
     * model is built.
     */
    @Before
    fun setUp() = openApp(backend, RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = scope.cancel()

    /**
     * Builds the model with the same factory and title id the screen uses, launches the
     * side-effect collector into the shared scope, then posts ViewLoaded; it returns without
     * waiting for the load.
     */
    private fun open(titleId: Int): TitlePageViewModel {
        val page = TitlePageViewModelFactory(RuntimeEnvironment.getApplication(), titleId).create(TitlePageViewModel::class.java)
        scope.launch { page.container.sideEffectFlow.collect { effects.add(it) } }
        page.postAction(TitlePageViewAction.ViewLoaded)
        return page
    }

    /**
     * Keeps waiting while the state is not TitlePageData, while its items hold no
     * IssueArchiveItem, or while the predicate is false. The default predicate accepts the first
     * loaded data; the state is read again after the wait, so the returned data is the current
     * data.
     */
    private fun TitlePageViewModel.loaded(until: (TitlePageState.TitlePageData) -> Boolean = { true }): TitlePageState.TitlePageData {
        waitFor { (container.stateFlow.value as? TitlePageState.TitlePageData)?.let { data -> data.items.any { it is IssueArchiveItem } && until(data) } == true }
        return container.stateFlow.value as TitlePageState.TitlePageData
    }

    /**
     * Takes the favourite token from item 0 as a BigTitleItem; this gives null when that header
     * has no icon data and throws if item 0 is another type.
     */
    private fun TitlePageState.TitlePageData.favoriteToken() = (items[0] as BigTitleItem).iconData?.token

    @Test
    fun showsTheTitleItsDescriptionAndItsIssues() {
        // Title 1 is laid out as header, collapsible description and an archive header counting
        // three issues, then the issue rows in the listed order; topHeader repeats the title name.
        val page = open(1).loaded()
        assertEquals("Morning Post", (page.items[0] as BigTitleItem).name)
        assertEquals("The daily morning paper.", (page.items[1] as CollapsibleTextItem).text)
        assertEquals("3 issues", (page.items[2] as HeaderArchiveItem).title)
        assertEquals(listOf("mp-2024-06-14", "mp-2024-06-13", "mp-2023-06-14"), page.items.filterIsInstance<IssueArchiveItem>().map { it.issueId })
        assertEquals("Morning Post", page.topHeader)
    }

    @Test
    fun marksTheTitleAsFavourite() {
        // Favouriting needs a logged-in user; before any click, the header shows NOT_FAVORITE.
        backend.login("anna@example.com", "reader123")
        val page = open(1)
        assertEquals(Favorite.NOT_FAVORITE, page.loaded().favoriteToken())
        // The click carries the token it is currently showing. The test then waits for a state
        // whose token is FAVORITE and checks that the title manager holds title 1 as its only
        // favourite.
        page.postAction(TitlePageViewAction.IconClickAction(131398, Favorite.NOT_FAVORITE))
        page.loaded { it.favoriteToken() == Favorite.FAVORITE }
        assertEquals(setOf(1), TitleManagerImpl.getInstance().favoriteTitlesIds())
    }

    @Test
    fun opensAnIssue() {
        // Title 2's issue is clicked with a null name in the item, yet the single OpenIssueEffect
        // carries a full name, so that name comes from the loaded issue and not from the clicked
        // item.
        val page = open(2)
        page.loaded()
        page.postAction(TitlePageViewAction.ItemClickAction(PublicationPreviewBrowsableItem(IssueIdentifier(2, "eh-2024-06-14"), null, null)))
        waitFor { effects.isNotEmpty() }
        assertEquals("Evening Herald 14 June 2024", (effects.single() as TitlePageSideEffect.OpenIssueEffect).issue.name)
    }

    @Test
    fun offersToBuyAnIssueTheUserHasNoAccessTo() {
        // Here the click gives a purchase dialog instead of opening the issue; the dialog carries
        // the clicked identifier and the name passed in the item.
        val page = open(1)
        page.loaded()
        val issue = IssueIdentifier(1, "mp-2024-06-14")
        page.postAction(TitlePageViewAction.ItemClickAction(PublicationPreviewBrowsableItem(issue, null, "Morning Post 14 June 2024")))
        waitFor { effects.isNotEmpty() }
        val purchase = effects.single() as TitlePageSideEffect.DisplayPurchaseDialog
        assertEquals(issue, purchase.issueIdentifier)
        assertEquals("Morning Post 14 June 2024", purchase.name)
    }
}
