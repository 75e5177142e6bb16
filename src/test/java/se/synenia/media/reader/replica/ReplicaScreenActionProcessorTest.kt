/*
 * Drives ReplicaViewModel from ReplicaTestApp with OnPageSelected actions and waits on its Loaded
 * state with awaitLoaded. The opened issue has three pages. In Continuous mode, the sport issue
 * with its own three pages is fetched as the neighbour when the reader reaches an edge. The third
 * test starts without marketing consent and checks that no InterstitialItem is built.
 */
package se.synenia.media.reader.replica

import se.synenia.media.reader.BareApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.replica.ReplicaTestApp.awaitLoaded
import se.synenia.media.reader.replica.screens.InterstitialItem
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import se.synenia.media.reader.replica.screens.state.ReplicaScreenAction.OnPageSelected
import se.synenia.media.reader.replica.screens.state.ReplicaScreenMode.Page
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState

/** The rules the replica processor pages by: fetching the next and previous issue, and ad pages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class ReplicaScreenActionProcessorTest {
    @get:Rule
    val backend = StandInBackend()

    /**
     * Flattens page items to issue:page strings such as mp-2023-06-14:2. The cast throws on any
     * other item type, and every caller runs without marketing consent, so no ad pages appear.
     */
    private fun pageNumbers(state: ReplicaScreenState.Loaded) =
        state.replicaItems(Page).map { (it as ReplicaPageItem).issueId.issueId + ":" + it.page.pageNumber }

    @Test
    fun theNextIssueIsFetchedOnlyWhenTheLastPageIsReachedFromOutsideTheWindow() {
        // Both fetch tests run in Continuous collective work mode with marketing off, so the lists
        // hold only page items.
        ReplicaTestApp.start(backend, collectiveWorkMode = "Continuous", consent = ReplicaTestApp.consent(marketing = false))
        val viewModel = ReplicaTestApp.viewModel()
        assertEquals(3, viewModel.awaitLoaded().replicaItems(Page).size)

        // All three pages lie in the window before the end, which the first page already was in.
        viewModel.sendAction(OnPageSelected(1, Page))
        // The pause leaves time for a fetch to start if selecting page 1 had triggered one; the
        // list must still hold 3 items afterwards.
        viewModel.awaitLoaded { it.adapterPosition(Page) == 1 }
        Thread.sleep(300)
        assertEquals(3, viewModel.awaitLoaded { !it.isFetchingNextIssue }.replicaItems(Page).size)
        viewModel.sendAction(OnPageSelected(2, Page))

        // Selecting the last page, index 2, fetches the next issue. Its three pages are appended
        // after the first three, and the position stays at 2.
        val state = viewModel.awaitLoaded { it.replicaItems(Page).size > 3 && !it.isFetchingNextIssue }
        assertEquals(listOf("mp-2023-06-14:1", "mp-2023-06-14:2", "mp-2023-06-14:3", "mp-2023-06-14-sport:1", "mp-2023-06-14-sport:2", "mp-2023-06-14-sport:3"), pageNumbers(state))
        assertEquals(2, state.adapterPosition(Page))
    }

    @Test
    fun thePreviousIssueIsFetchedOnTheFirstPageAndThePageStays() {
        ReplicaTestApp.start(backend, collectiveWorkMode = "Continuous", consent = ReplicaTestApp.consent(marketing = false))
        val viewModel = ReplicaTestApp.viewModel(ReplicaTestApp.sport)
        viewModel.awaitLoaded()

        viewModel.sendAction(OnPageSelected(0, Page))

        // The three earlier pages are put in front, so the selected sport page moves from index 0
        // to 3 and remains the current item.
        val state = viewModel.awaitLoaded { it.replicaItems(Page).size == 6 && !it.isFetchingPreviousIssue }
        assertEquals("mp-2023-06-14:1", pageNumbers(state).first())
        assertEquals(3, state.adapterPosition(Page))
        assertEquals(ReplicaTestApp.sport, state.currentReplicaItem(Page).issueId)
    }

    @Test
    fun withoutConsentToMarketingTheAdPageIsLeftOut() {
        ReplicaTestApp.start(backend, consent = ReplicaTestApp.consent(marketing = false))
        val items = ReplicaTestApp.viewModel().awaitLoaded().replicaItems(Page)
        assertFalse(items.any { it is InterstitialItem })
        assertTrue(items.any { it is ReplicaPageItem })
    }
}
