package se.synenia.media.reader.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import se.synenia.media.reader.R
import se.synenia.media.reader.replica.screens.ReplicaActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArticleReaderActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = RunningApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = RunningApp.stopServer()
    }

    /**
     * A new host is made in each setUp, because its init resets statics, readies text-to-speech
     * and saves the issue for that test's Application.
     */
    private lateinit var host: ReaderHost

    @Before
    fun setUp() {
        host = ReaderHost()
    }

    @After
    fun stop() = RunningApp.stop()

    @Test
    fun readsTheIssuePageByPage() {
        val activity = host.start(601)
        assertTrue(host.pageText(activity).contains("The lighthouse keeper"))
        assertEquals("FEATURES", activity.findViewById<TextView>(R.id.section_name_label).text)

        // Setting the item jumps to the pager's third page; idle lets that page resume so page()
        // finds it.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        host.idle()
        assertTrue(host.pageText(activity).contains("Three recipes that make the most of basil"))
    }

    @Test
    fun opensAnArticlePickedInTheList() {
        val activity = host.start(601)
        activity.findViewById<View>(R.id.article_list_open_button).performClick()
        host.idle()
        val list = activity.findViewById<ArticleListView>(R.id.article_list)
        // The tappable row is the parent of the title's text view; single fails if the title is
        // missing or appears more than once.
        host.texts(list).single { it.text == "Cooking with summer herbs" }.let { it.parent as View }.performClick()
        host.idle()

        // Picking an article closes the list, and the resumed page becomes that article.
        assertFalse(list.isOpen())
        assertEquals(602, host.page(activity).articleId)
    }

    @Test
    fun sharesTheArticlesLink() {
        val activity = host.start(601)
        host.page(activity).requireView().findViewById<View>(R.id.share_button).performClick()
        // The share is started after work off the main thread, so the looper runs until a started
        // activity is recorded.
        host.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text is the article link built from the issue
        // id and article id.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://share.reader.example/a/wm-2024-06-08/601", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun opensTheArticlesPageAsReplica() {
        val activity = host.start(601)
        host.page(activity).requireView().findViewById<View>(R.id.replica_button).performClick()

        // The replica is only recorded as started, not built, so its class name is all that is
        // checked.
        assertEquals(ReplicaActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun readsTheArticlesAloudToTheEndOfTheIssue() {
        val activity = host.start(601)
        activity.findViewById<View>(R.id.play_button).performClick()
        host.idle()

        // For each article the engine speaks the title and then the body, starting from 601, and
        // it stops at the end of the issue.
        assertEquals(
            listOf(
                "The lighthouse keeper", "For forty years he kept the light on the rock burning, through storms and calm summers.",
                "Cooking with summer herbs", "Three recipes that make the most of basil, dill and chives from the garden.",
            ),
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList,
        )
        // Reading moved the pager along as it went and ended on the last page, and the reader then
        // reports that it is no longer reading.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertFalse(activity.isReading())
    }
}
