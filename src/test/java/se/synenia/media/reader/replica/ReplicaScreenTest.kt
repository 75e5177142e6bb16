/*
 * Tests the replica screen at two levels: the Loaded state of ReplicaViewModel from
 * ReplicaTestApp, and the views ReplicaSpreadFragment builds when Host adds it to a bare
 * FragmentActivity. Host wires the fragment's callback to its own MagicLayout, its pager and a
 * TouchEventDispatcher whose default action is ACCEPT. It records article clicks in a list rather
 * than opening them. Other tests build a page view, search boxes or a MagicLayout by hand,
 * dispatch MotionEvents to them, and poll for work that arrives asynchronously, such as a page's
 * PDF or the ads' consent cookie.
 */
package se.synenia.media.reader.replica

import se.synenia.media.reader.BareApplication
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.replica.ReplicaTestApp.awaitLoaded
import se.synenia.media.reader.replica.interstitials.InterstitialAdViewModel
import se.synenia.media.reader.replica.screens.InterstitialItem
import se.synenia.media.reader.replica.screens.ReplicaAttachmentItem
import se.synenia.media.reader.replica.screens.ReplicaItem
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import se.synenia.media.reader.replica.screens.ReplicaSpreadFragment
import se.synenia.media.reader.replica.screens.ReplicaSpreadItem
import se.synenia.media.reader.replica.screens.ReplicaViewModel
import se.synenia.media.reader.replica.screens.state.ReplicaScreenMode.Page
import se.synenia.media.reader.replica.screens.state.ReplicaScreenMode.Spread
import se.synenia.media.reader.touch_dispatcher.DefaultReceiverFilter
import se.synenia.media.reader.touch_dispatcher.StandardAction
import se.synenia.media.reader.touch_dispatcher.TouchEventDispatcher
import se.synenia.media.reader.widget.MagicLayout
import se.synenia.media.reader.widget.MagicLayoutParams
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.archive.ReplicaPageBox
import se.synenia.prenly.domain.model.archive.ReplicaPageBoxType

/** The replica screen's jobs, through its view model and the pager's page fragment, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class ReplicaScreenTest {
    @get:Rule
    val backend = StandInBackend()

    /**
     * The single search-hit box shared by the search tests; the first of them expects it drawn
     * half as wide as its page view.
     */
    private val searchHit = ReplicaPageBox(ReplicaPageBoxType.SearchHit("bridge"), 0.1, 0.1, 0.5, 0.2)

    /** Shows items in the replica page fragment, in an activity holding the screen's view model. */
    private inner class Host(searchBoxes: ReplicaSearchBoxes? = null) {
        // setup() takes the activity through create, start and resume, so fragments can be
        // committed to it at once.
        val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val layout = MagicLayout(activity)
        val pager = ViewPager2(activity)
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        val openedArticles = mutableListOf<Pair<IssueIdentifier, Int>>()
        // Koin creates the view model in the activity's store, with the test issue as both issue
        // arguments, the given search boxes, and null for the other three parameters.
        val viewModel: ReplicaViewModel = activity.getViewModel {
            parametersOf(ReplicaViewModel.Params(ReplicaTestApp.issue, ReplicaTestApp.issue, searchBoxes, null, null, null))
        }
        // Host's construction blocks until the view model is Loaded, so every test gets a state
        // that has items.
        val state = viewModel.awaitLoaded()

        // The fragment container goes inside the MagicLayout that the callback hands out as the
        // replica layout, so views placed in that layout, such as search boxes, end up next to the
        // container.
        init {
            layout.addView(container)
            activity.setContentView(layout)
        }

        fun show(item: ReplicaItem): ReplicaSpreadFragment {
            // The callback is set before commitNow, which runs the fragment's lifecycle at once.
            val fragment = ReplicaSpreadFragment.newInstance(item, ReplicaSpreadFragment.ScrollPos.LEFT)
            fragment.setCallback(object : ReplicaSpreadFragment.Callback {
                override fun getReplicaLayout() = layout
                // A new dispatcher is made on each call, with ACCEPT as the default action for
                // touches.
                override fun getTouchEventDispatcher() = TouchEventDispatcher(activity, DefaultReceiverFilter(StandardAction.ACCEPT))
                override fun getViewPager() = pager
                override fun onArticleClick(issueId: IssueIdentifier, articleId: Int, subArticleId: Int?) {
                    openedArticles += issueId to articleId
                }
            })
            // commitNow adds the fragment synchronously; idle() then runs the work it posted.
            activity.supportFragmentManager.beginTransaction().add(container.id, fragment).commitNow()
            idle()
            return fragment
        }
    }

    /**
     * Runs the main looper five times with 20 ms pauses between, so results handed over from other
     * threads get a chance to arrive and be handled.
     */
    private fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Sends a down and an up at the same point, 50 ms apart, then advances the looper by a second
     * so anything the tap posted with a delay has run.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Test
    fun anIssueOpensAtTheChosenPageOfItsSpread() {
        ReplicaTestApp.start(backend)
        // Both modes' positions come from one opening point: page 3 in page mode lies in spread 32
        // in spread mode.
        val state = ReplicaTestApp.viewModel(spreadId = 32, pageNumber = 3).awaitLoaded()

        assertEquals(3, (state.currentReplicaItem(Page) as ReplicaPageItem).page.pageNumber)
        assertEquals(32, (state.currentReplicaItem(Spread) as ReplicaSpreadItem).spread.id)
        // The label is page number over page count, here the last of the issue's 3 pages.
        assertEquals("3 / 3", state.pageNumberLabel(backend.context.resources, Page))
    }

    @Test
    @Config(qualifiers = "land")
    fun pageModeShowsOnePageAndSpreadModeBothPagesOfASpread() {
        ReplicaTestApp.start(backend, consent = ReplicaTestApp.consent(marketing = false))
        val host = Host()
        assertEquals(listOf(1, 2, 3), host.state.replicaItems(Page).filterIsInstance<ReplicaPageItem>().map { it.page.pageNumber })
        // single fails unless exactly one spread has id 32.
        val spread = host.state.replicaItems(Spread).filterIsInstance<ReplicaSpreadItem>().single { it.spread.id == 32 }

        host.show(spread)

        // Each page frame's first child is its ReplicaPageView; spread 32 pairs page 2 on the left
        // with page 3 on the right.
        val pages = listOf(host.container.findViewById<View>(se.synenia.media.reader.R.id.left_page), host.container.findViewById(se.synenia.media.reader.R.id.right_page))
            .map { ((it as FrameLayout).getChildAt(0) as ReplicaPageView).page!!.pageNumber }
        assertEquals(listOf(2, 3), pages)
    }

    @Test
    fun theInsertedIssuesFollowTheIssuesPages() {
        ReplicaTestApp.start(backend, consent = ReplicaTestApp.consent(marketing = false))
        val state = ReplicaTestApp.viewModel().awaitLoaded()

        for (mode in listOf(Page, Spread)) {
            // The attachment item, holding the inserted issues, is expected as the last item in
            // both modes.
            val inserts = state.replicaItems(mode).last() as ReplicaAttachmentItem
            assertEquals(listOf(ReplicaTestApp.sport), inserts.attachments1.map { it.issueIdentifier })
        }
    }

    @Test
    fun anAdPageFollowsItsPageAndShowsTheAdWithTheUsersConsent() {
        // Started with ReplicaTestApp's default consent, under which the ad item is built.
        ReplicaTestApp.start(backend)
        val host = Host()
        // With ads allowed, index 1 is the ad that follows page 1, so page items no longer sit at
        // consecutive indices.
        val ad = host.state.replicaItems(Page)[1] as InterstitialItem
        assertEquals("mp-ad-1" to 1, ad.adToShowOnPage.id to ad.pageNumber)

        host.show(ad)

        // For an ad item, the left page frame holds a WebView, and its HTML is loaded with the
        // app's base URL.
        val webView = host.container.findViewById<FrameLayout>(se.synenia.media.reader.R.id.left_page).getChildAt(0) as WebView
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals(ReplicaTestApp.APP_BASE_URL, loaded.baseUrl)
        assertTrue(loaded.data.contains("Morning offer"))
    }

    @Test
    fun theUsersConsentGoesToTheAdsCookie() {
        ReplicaTestApp.start(backend, consent = ReplicaTestApp.consent(marketing = true))
        val host = Host()
        assertTrue(host.state.replicaItems(Page).any { it is InterstitialItem })

        // Creating the ad view model is what leads to the consent cookie; the returned instance is
        // not used.
        host.activity.getViewModel<InterstitialAdViewModel>()
        // The cookie arrives asynchronously, so the loop idles until it appears and fails after 5
        // seconds.
        val deadline = System.currentTimeMillis() + 5_000
        while (CookieManager.getInstance().getCookie(ReplicaTestApp.APP_BASE_URL).orEmpty().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "no consent cookie" }
            idle()
        }
        // set once per ad view model; Robolectric's cookie store keeps each setting
        assertEquals(setOf("euconsent-v2=TC-STRING"), CookieManager.getInstance().getCookie(ReplicaTestApp.APP_BASE_URL).split("; ").toSet())
    }

    @Test
    fun searchHitsAreShownAsBoxesOverTheirPage() {
        ReplicaTestApp.start(backend, consent = ReplicaTestApp.consent(marketing = false))
        // The search boxes are given for issue mp-2023-06-14 with the one hit, so the first page
        // shows its box.
        val host = Host(ReplicaSearchBoxes(1, "mp-2023-06-14", 31, 1, listOf(searchHit)))
        val page = host.state.replicaItems(Page).first()

        host.show(page)

        // Among the layout's children, only the search box has MagicLayoutParams, which tells it
        // apart from the page container.
        val box = (0 until host.layout.childCount).map { host.layout.getChildAt(it) }.single { it.layoutParams is MagicLayoutParams }
        val pageView = host.container.findViewById<FrameLayout>(se.synenia.media.reader.R.id.left_page).getChildAt(0)
        assertEquals(View.VISIBLE, box.visibility)
        // A tolerance of 1 px allows for rounding of the half width.
        assertEquals(pageView.width / 2f, box.width.toFloat(), 1f)
    }

    @Test
    fun searchBoxesHideWhenThePageIsZoomedPastTheThreshold() {
        ReplicaTestApp.start(backend, consent = ReplicaTestApp.consent(marketing = false))
        val host = Host()
        // A page view built by hand at a fixed 400 × 600; rootLayout is the MagicLayout where the
        // box later appears.
        val pageView = ReplicaPageView(host.activity).apply { rootLayout = host.layout }
        host.container.addView(pageView, FrameLayout.LayoutParams(400, 600))
        val boxes = SearchBoxContainer(host.activity, listOf(searchHit))
        // idle() lets the page view be laid out at its size before the boxes are attached to it.
        idle()
        boxes.addSearchBoxViewsToLayout(pageView)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val box = (0 until host.layout.childCount).map { host.layout.getChildAt(it) }.single { it.layoutParams is MagicLayoutParams }

        // onScroll takes the zoom scale. At 1.5 the box stays visible and at 2.0 it is hidden, so
        // the threshold lies above 1.5 and at most 2.0.
        boxes.onScroll(1.5)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, box.visibility)
        boxes.onScroll(2.0)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(View.GONE, box.visibility)
    }

    @Test
    fun aTapOnAnArticleBoxOpensTheArticle() {
        ReplicaTestApp.start(backend, consent = ReplicaTestApp.consent(marketing = false))
        val host = Host()
        host.show(host.state.replicaItems(Page).first())
        val pageView = host.container.findViewById<FrameLayout>(se.synenia.media.reader.R.id.left_page).getChildAt(0)

        // Article 301's box covers the page from 10% to 50% of its height.
        tap(pageView, pageView.width / 2f, pageView.height * 0.3f)
        // The second tap, at 80% of the height, lands outside the box, so only one article is
        // opened.
        tap(pageView, pageView.width / 2f, pageView.height * 0.8f)

        assertEquals(listOf(ReplicaTestApp.issue to 301), host.openedArticles)
    }

    @Test
    fun aTapOnAPageTurnZoneReachesOnlyTheLayoutsListenerWhileADragGoesOn() {
        // Builds its own layout: a 400 × 400 view below, and on top of it a 100-wide zone whose id
        // the filter marks IGNORE.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val layout = MagicLayout(activity)
        val below = View(activity)
        val zone = View(activity).apply { id = View.generateViewId() }
        layout.addView(below, FrameLayout.LayoutParams(400, 400))
        layout.addView(zone, FrameLayout.LayoutParams(100, 400))
        activity.setContentView(layout)
        // Touches on the zone's id get IGNORE, and every other receiver gets the default ACCEPT.
        val filter = DefaultReceiverFilter(StandardAction.ACCEPT).apply { actionForIds(StandardAction.IGNORE, zone.id) }
        layout.setTouchEventDispatcher(TouchEventDispatcher(activity, filter))
        val seenByLayout = mutableListOf<Int>()
        val seenBelow = mutableListOf<Int>()
        // The layout's listener returns false and the lower view's returns true, so the two lists
        // show which of them saw each event.
        layout.setOnTouchListener { _, event -> seenByLayout += event.actionMasked; false }
        below.setOnTouchListener { _, event -> seenBelow += event.actionMasked; true }
        idle()

        // A tap at (50, 50) lies inside the zone: the layout's listener sees the down and the up,
        // and the view below gets nothing.
        tap(layout, 50f, 50f)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), seenByLayout)
        assertTrue(seenBelow.isEmpty())

        // A drag from the same point to x = 150, outside the 100-wide zone, reaches the view
        // below, down event included.
        val time = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 150f, 50f, 0))
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE), seenBelow)
    }

    @Test
    fun aPagesPdfComesFromTheServerToItsPageView() {
        ReplicaTestApp.start(backend, consent = ReplicaTestApp.consent(marketing = false))
        val host = Host()
        host.show(host.state.replicaItems(Page).first())
        val pageView = host.container.findViewById<FrameLayout>(se.synenia.media.reader.R.id.left_page).getChildAt(0) as ReplicaPageView

        // The page's PDF comes from the server asynchronously, so the loop idles until the page
        // view's file exists and fails after 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (pageView.file?.exists() != true) {
            check(System.currentTimeMillis() < deadline) { "the page's file did not come" }
            idle()
        }
        // The downloaded file starts with the PDF header.
        assertTrue(pageView.file!!.readText().startsWith("%PDF-1.4"))
    }
}
