/*
 * Opens ReplicaActivity through its own intents, or through ReplicaNavigationHelper as the start
 * page does, on an issue that ReplicaTestApp serves from the backend, and checks page turning,
 * rotation, continuous reading, inserted issues, article taps and sharing. Each test calls start,
 * which sets up the app in a chosen collective-work mode, then opens the screen and waits until
 * its page label shows text. Every UI step is followed by running the main looper with its clock,
 * because the pager scrolls smoothly and diffs its list on another thread. The page label ("page /
 * count", or a page range for a spread) and the pager position are the main things checked.
 */
package se.synenia.media.reader.replica

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import se.synenia.media.audio.service.AudioService
import se.synenia.media.reader.BareApplication
import se.synenia.media.reader.R
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.activity.ArticleReaderActivity
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.replica.screens.ReplicaActivity
import se.synenia.media.reader.replica.screens.ReplicaAttachmentsFragment
import se.synenia.media.reader.replica.screens.ReplicaViewModel
import se.synenia.media.reader.replica.screens.state.ReplicaScreenMode.Page
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCaseImpl
import se.synenia.prenly.domain.model.IssueIdentifier

/** The replica screen's jobs through ReplicaActivity, started by its own intents on an issue from the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class ReplicaActivityTest {
    @get:Rule
    val backend = StandInBackend()

    /**
     * Inserted is the default mode; theLastPageContinuesIntoTheNextIssue passes Continuous, where
     * the next issue's pages follow on in the same pager.
     */
    private fun start(collectiveWorkMode: String = "Inserted") {
        ReplicaTestApp.start(backend, collectiveWorkMode, ReplicaTestApp.consent(marketing = false))
        // No audio service here: the screen's player finds none to connect to.
        shadowOf(backend.context as Application).declareComponentUnbindable(ComponentName(backend.context, AudioService::class.java))
    }

    private fun intent(spreadId: Int? = null, pageNumber: Int? = null, issue: IssueIdentifier = ReplicaTestApp.issue) =
        ReplicaActivity.startActivityIntent(backend.context, ReplicaTestApp.issue, issue, spreadId, pageNumber)

    private fun open(intent: Intent): ActivityController<ReplicaActivity> {
        // The theme is set before setup so the layout is inflated with the app's theme attributes.
        val controller = Robolectric.buildActivity(ReplicaActivity::class.java, intent)
            .apply { get().setTheme(R.style.Theme_PrenlyReader) }.setup()
        // The screen counts as loaded once the page label has any text.
        waitFor { label(controller.get()).isNotEmpty() }
        return controller
    }

    /**
     * Runs the main looper, its clock included (the pager scrolls smoothly), until done() holds over
     * three runs: the pager's list diff, made on another thread, has then come back too.
     */
    private fun waitFor(done: () -> Boolean) {
        // Ten-second limit on the whole wait, checked before each round.
        val end = System.currentTimeMillis() + 10_000
        var held = 0
        while (held < 3) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor moves the looper clock 100 ms ahead so scroll animations progress, and the
            // 20 ms sleep gives the background diff real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            // Any false resets the count, so it takes three true checks in a row: true, true,
            // false, true, true, true ends after the sixth round.
            held = if (done()) held + 1 else 0
        }
    }

    private fun label(activity: ReplicaActivity) = activity.findViewById<TextView>(R.id.pagenum_label).text.toString()
    private fun pager(activity: ReplicaActivity) = activity.findViewById<ViewPager2>(R.id.view_pager)
    private fun currentIssue(activity: ReplicaActivity) =
        (activity.getViewModel<ReplicaViewModel>().state.value as ReplicaScreenState.Loaded).currentReplicaItem(Page).issueId

    /**
     * The first point is ACTION_DOWN, the last ACTION_UP and the ones between ACTION_MOVE, 20 ms
     * apart; two equal points make a tap, and a single point sends only ACTION_DOWN because the 0
     * branch is checked first.
     */
    private fun touch(activity: ReplicaActivity, vararg points: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20L * i, action, x, y, 0))
        }
        // A second of looper time lets the gesture's scroll or click settle before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun key(activity: ReplicaActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * xPart and yPart are fractions of the view's size, added to its position in the window, so
     * 0.5, 0.5 taps its centre.
     */
    private fun tapOn(activity: ReplicaActivity, view: View, xPart: Float, yPart: Float) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        touch(activity, at[0] + view.width * xPart to at[1] + view.height * yPart, at[0] + view.width * xPart to at[1] + view.height * yPart)
    }

    /** Opens the issue as the start page does, through ReplicaNavigationHelper. */
    private fun openThroughHelper(articleId: Int, pageNumber: Int): ReplicaActivity {
        // The helper needs the downloaded issue itself, so it is fetched first; a failed download
        // ends the test at the !!.
        val issue = runBlocking { DownloadIssueUseCaseImpl(PrenlyIssueManager.getInstance())(ReplicaTestApp.issue) }.getOrNull()!!
        val caller = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ReplicaNavigationHelper.openIssue(ReplicaTestApp.issue, issue, -1, articleId, pageNumber, caller)
        // The activity the helper asked the caller to start is opened here the same way as a
        // direct intent.
        return open(shadowOf(caller).nextStartedActivity).get()
    }

    private fun readerIntent(activity: ReplicaActivity): Intent {
        // Taps open the reader only after the looper runs, so this waits until some activity has
        // been started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.also {
            assertEquals(ArticleReaderActivity::class.java.name, it.component!!.className)
        }
    }

    @Test
    fun anIssueOpensFromItsPageAtThatPage() {
        start()
        val activity = openThroughHelper(articleId = -1, pageNumber = 3)
        assertEquals("3 / 3", label(activity))
        // Pager positions count from 0, so page 3 of 3 in portrait sits at position 2.
        assertEquals(2, pager(activity).currentItem)
    }

    /** The page on screen as drawn: white paper, and other pixels where the page's PDF has ink. */
    private fun pageShowsInk(activity: ReplicaActivity): Boolean {
        val pager = pager(activity)
        // ViewPager2's first child is its RecyclerView; false while the current item has no view,
        // so waitFor keeps going.
        val spread = (pager.getChildAt(0) as RecyclerView).layoutManager!!.findViewByPosition(pager.currentItem) ?: return false
        val page = spread.findViewById<FrameLayout>(R.id.left_page)?.getChildAt(0)?.takeIf { it.width > 0 } ?: return false
        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { page.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Both checks are needed: an all-white page has no ink, and a page with no white has not
        // drawn its paper.
        return Color.WHITE in pixels && pixels.any { it != Color.WHITE }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pagesTurnBySwipeArrowAndKeysAndShowTheirPdf() {
        start()
        val activity = open(intent()).get()
        val width = activity.window.decorView.width.toFloat()
        val middle = activity.window.decorView.height / 2f

        // A drag from 80% to 20% of the width at mid-height swipes forward one page.
        touch(activity, width * 0.8f to middle, width * 0.6f to middle, width * 0.4f to middle, width * 0.2f to middle)
        waitFor { label(activity) == "2 / 3" }
        tapOn(activity, activity.findViewById(R.id.ic_replica_next), 0.5f, 0.5f)
        waitFor { label(activity) == "3 / 3" }
        waitFor { pageShowsInk(activity) }
        // The left arrow key turns back one page, to position 1.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        waitFor { label(activity) == "2 / 3" }
        assertEquals(1, pager(activity).currentItem)
    }

    @Test
    fun turningTheDeviceShowsTheChosenPagesSpread() {
        start()
        val controller = open(intent(spreadId = 32, pageNumber = 3))

        RuntimeEnvironment.setQualifiers("+land")
        controller.recreate()

        // In landscape, spread 32 holding the chosen page 3 is shown as the pair 2-3.
        waitFor { label(controller.get()) == "2-3 / 3" }
    }

    @Test
    fun theLastPageContinuesIntoTheNextIssue() {
        start(collectiveWorkMode = "Continuous")
        val activity = open(intent(spreadId = 32, pageNumber = 3)).get()
        // More than the issue's three items means the next issue's pages have been appended.
        waitFor { (pager(activity).adapter?.itemCount ?: 0) > 3 }

        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)

        // The right arrow key on the last page moves into the next issue, which then shows its
        // first page.
        waitFor { currentIssue(activity) == ReplicaTestApp.sport }
        assertEquals("1 / 3", label(activity))
    }

    @Test
    fun anInsertedIssueOpensInANewReplicaScreen() {
        start()
        val activity = open(intent()).get()
        val pager = pager(activity)
        // Jumping to the last item without animation brings up the attachments fragment listing
        // the inserted issue.
        pager.setCurrentItem(pager.adapter!!.itemCount - 1, false)
        lateinit var list: LinearLayout
        waitFor {
            // Returns false until the fragment and its LinearLayout exist, so the wait goes on.
            list = activity.supportFragmentManager.fragments.filterIsInstance<ReplicaAttachmentsFragment>().singleOrNull()?.view as? LinearLayout ?: return@waitFor false
            list.childCount == 1
        }

        list.getChildAt(0).performClick()

        // The row click starts another ReplicaActivity, opened here from that started intent.
        val inserted = open(shadowOf(activity).nextStartedActivity).get()
        assertEquals(ReplicaTestApp.sport, currentIssue(inserted))
    }

    @Test
    fun aTapOnAnArticleOnAPageOpensItInTheReader() {
        start()
        val activity = open(intent()).get()
        lateinit var page: View
        // Waits until the left page view exists and has been laid out with a height, so the tap
        // lands on the page.
        waitFor { activity.findViewById<FrameLayout?>(R.id.left_page)?.getChildAt(0)?.also { page = it }?.height?.let { it > 0 } == true }

        // Article 301's box covers the page from 10% to 50% of its height.
        tapOn(activity, page, 0.5f, 0.3f)

        assertEquals(301, readerIntent(activity).getIntExtra("article_id", -1))
    }

    @Test
    fun aTapOnAnArticleOpensItAfterTheScreenIsRecreated() {
        start()
        val controller = open(intent())
        // Recreating first checks that article taps still reach the reader on the recreated
        // screen.
        controller.recreate()
        val activity = controller.get()
        lateinit var page: View
        waitFor { activity.findViewById<FrameLayout?>(R.id.left_page)?.getChildAt(0)?.also { page = it }?.height?.let { it > 0 } == true }

        tapOn(activity, page, 0.5f, 0.3f)

        assertEquals(301, readerIntent(activity).getIntExtra("article_id", -1))
    }

    @Test
    fun anIssueOpenedAtAnArticleShowsItsPageAndOpensTheArticle() {
        start()
        // With an article and no page number, the screen is expected to find the article's page
        // and open the article in the reader.
        val activity = openThroughHelper(articleId = 302, pageNumber = -1)

        assertEquals(302, readerIntent(activity).getIntExtra("article_id", -1))
        assertEquals("3 / 3", label(activity))
    }

    @Test
    @Config(qualifiers = "land")
    fun aSpreadIsSharedByItsLink() {
        start()
        val activity = open(intent(spreadId = 32)).get()
        val share = activity.findViewById<View>(R.id.share_button)
        assertEquals(View.VISIBLE, share.visibility)

        share.performClick()

        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // Sharing starts a chooser; the intent actually shared is inside its EXTRA_INTENT, and its
        // text ends with the issue's link path and spread id 32.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/s/mp-2023-06-14/32"))
    }
}
