package se.synenia.media.reader.activity

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fasterxml.jackson.databind.JsonNode
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import se.synenia.media.reader.R
import se.synenia.media.reader.fragment.ReaderPageFragment
import org.robolectric.shadows.ShadowDialog
import se.synenia.media.reader.screens.waitFor
import se.synenia.media.reader.replica.screens.ReplicaActivity
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.screens.startpage.StartPageFragment
import se.synenia.media.reader.screens.startpage.model.TabPage
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.media.reader.titlemanager.storage.TitleStorage
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Repository

/**
 * The app's start and the start page's jobs, from the manifest, against the stand-in server. Native
 * graphics draws the screen as a device would (and keeps the running app's statics apart from the
 * other tests').
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartPageActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = RunningApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = RunningApp.stopServer()
    }

    @After
    fun stop() = RunningApp.stop()

    /**
     * startedBefore defaults to true to keep the first-run steps out of the way; the flag is
     * written before launch so the start sees it.
     */
    private fun startedApp(intent: Intent = RunningApp.launcherIntent(), startedBefore: Boolean = true): StartPageActivity {
        Preferences.setAppStartedBefore(startedBefore)
        val activity = RunningApp.launch<StartPageActivity>(intent).get()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.tab_bar)
        // Waits for both the tabs and the title's name anywhere on screen, so each test starts
        // from a loaded page.
        waitFor { tabs.menu.size() > 0 && "Morning Post" in RunningApp.texts(activity.window.decorView) }
        return activity
    }

    @Test
    fun startsToTheStartPageWithItsTabsAndTheTitles() {
        val activity = startedApp()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.tab_bar).menu
        // The other tests rely on this order: index 1 is Archive, 2 is My content and 3 is
        // Podcasts.
        assertEquals(listOf("Home", "Archive", "My content", "Podcasts", "More"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        // The home page's components: the titles' latest articles and the podcasts.
        val home = activity.supportFragmentManager.fragments.filterIsInstance<StartPageFragment>().single().requireView()
        waitFor { RunningApp.texts(home).containsAll(listOf("Harbour bridge opens to traffic", "Council budget")) }
    }

    /**
     * The pager index behind the tab bar; tab index and page index match, as switchesTabs shows.
     */
    private val StartPageActivity.page get() = findViewById<ViewPager2>(R.id.view_pager).currentItem

    @Test
    fun switchesTabs() {
        val activity = startedApp()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.tab_bar)
        // Selecting the menu item moves the pager before the next line, as the assertion right
        // after it checks.
        tabs.selectedItemId = tabs.menu.getItem(2).itemId
        assertEquals(2, activity.page)
        assertTrue("Downloaded" in RunningApp.texts(activity.window.decorView))
        tabs.selectedItemId = tabs.menu.getItem(1).itemId
        assertEquals(1, activity.page)
        tabs.selectedItemId = tabs.menu.getItem(0).itemId
        // The home page's podcasts component opens the podcasts tab.
        RunningApp.click(activity.findViewById(R.id.view_pager), "All podcasts")
        // Index 3 is Podcasts in the tab order checked above.
        waitFor { activity.page == 3 }
    }

    @Test
    fun opensAnIssueOfTheStartPageInTheReplica() {
        val activity = startedApp()
        // Opens the issue the way the start page's tap would, without tapping a view.
        IssueDownloadService.forIssue(IssueIdentifier(1, "mp-2023-06-14")).open()
        var started: Intent? = null
        // nextStartedActivity takes the recorded intent off the queue, so it is kept in started on
        // the poll that finds it.
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(ReplicaActivity::class.java.name, started!!.component!!.className)
        // The replica fetches its issue itself.
        assertNull(StorageUtils.loadIssueFromDisk(IssueIdentifier(1, "mp-2023-06-14")))
    }

    @Test
    fun opensAnArticleOfTheStartPageInTheReaderThoughItsIssueIsNotDownloaded() {
        val activity = startedApp()
        val home = activity.supportFragmentManager.fragments.filterIsInstance<StartPageFragment>().single().requireView()
        val found = ArrayList<View>()
        waitFor { home.findViewsWithText(found, "Cooking with summer herbs", View.FIND_VIEWS_WITH_TEXT); found.isNotEmpty() }
        // Walks up from the text view to the RecyclerView's direct child, which is the row that
        // takes the tap.
        generateSequence(found.first()) { it.parent as View }.first { it.parent is RecyclerView }.performClick()
        var started: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        // Robolectric only records the intent, so the reader is launched from it by hand.
        val reader = RunningApp.launch<ArticleReaderActivity>(started!!).get()
        assertTrue(RunningApp.texts(reader.window.decorView).containsAll(listOf("The lighthouse keeper", "Cooking with summer herbs")))
        // At the tapped article.
        assertEquals(602, reader.supportFragmentManager.fragments.filterIsInstance<ReaderPageFragment>().single { it.isResumed }.articleId)
    }

    @Test
    fun aDeepLinkOpensItsTab() {
        // The intent keeps the launcher's package and component so that StartPageActivity handles
        // it, with the my-content link as its data; tab 2 is expected.
        val activity = startedApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://reader.example/my-content")).setPackage(RunningApp.launcherIntent().`package`).setComponent(RunningApp.launcherIntent().component))
        waitFor { activity.page == 2 }
    }

    @Test
    fun anOpenTabIntentSelectsItsTab() {
        // The archive tab type is passed as the open-tab extra; page 1 is expected.
        val activity = startedApp(RunningApp.launcherIntent().putExtra(StartPageActivity.ARG_OPEN_TAB, TabPage.TabPageType.ARCHIVE))
        waitFor { activity.page == 1 }
    }

    @Test
    fun backOnTheFirstTabAsksToExitTheApp() {
        TitleStorage().setUserTitle(UserTitleSelection.SelectedTitle(1))
        val activity = startedApp()
        // Back is pressed while the first tab is showing, which should ask to exit the app instead
        // of leaving at once.
        activity.onBackPressed()
        // last() takes the dialog shown most recently, since the shown-dialog list can hold
        // earlier ones.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertTrue("Exit the app?" in RunningApp.texts(dialog.window!!.decorView))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
    }

    @Test
    fun theFirstStartAsksForNotificationsAndConsentAndShowsTheInstructionsThenTheTitlePicker() {
        // The user has turned notifications on in the app while the system has them off; the test
        // then expects a POST_NOTIFICATIONS request.
        Preferences.setNotificationsActivatedByUser(true)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = startedApp(startedBefore = false)
        waitFor { activity.supportFragmentManager.findFragmentByTag("instructions") != null }
        // Checked once the instructions are shown, and exactly one permission must have been
        // requested.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The consent notice, until the user answers it.
        waitFor { ShadowDialog.getShownDialogs().any { it.isShowing && "Agree" in RunningApp.texts(it.window!!.decorView) } }
        // The showing dialog is found again by its Agree text, and the click is made inside that
        // dialog's own window.
        RunningApp.click(ShadowDialog.getShownDialogs().first { it.isShowing && "Agree" in RunningApp.texts(it.window!!.decorView) }.window!!.decorView, "Agree")
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing && "Agree" in RunningApp.texts(it.window!!.decorView) } }
        RunningApp.click(activity.window.decorView, "Get started")
        // A lambda, because the picker fragment and its view appear later and must be looked up
        // again on each call.
        val picker = { activity.supportFragmentManager.findFragmentByTag("title_picker")?.view }
        waitFor { picker()?.let { "Morning Post" in RunningApp.texts(it) } == true }
        RunningApp.click(picker()!!, "Morning Post")
        waitFor { activity.supportFragmentManager.findFragmentByTag("title_picker") == null }
        // Picking the title stores selection 1, the title whose name the picker showed.
        assertEquals(UserTitleSelection.SelectedTitle(1), TitleStorage().getUserTitle())
    }

    /**
     * A subscriber answers the consent notice, opens two issues and leaves the app, whose reporters
     * then send what they keep: the batches the event collector stand-in took.
     */
    private fun batchesAfterOpeningTwoIssues(answer: String): List<JsonNode> {
        // The consent SDK holds no choice, as in a new process (it is one object for all the tests here).
        Didomi.getInstance().initialize(RuntimeEnvironment.getApplication(), DidomiInitializeParameters("stand-in"))
        // Counts the batches already collected, so only those sent during this run are returned;
        // the server keeps batches for the whole class.
        val before = RunningApp.server!!.collectedBatches().size
        // Logs in first so that the issues are opened by a subscriber; check fails the helper if
        // the login does not succeed.
        check(KoinJavaComponent.get<Repository>(Repository::class.java).authenticate("anna@example.com", "reader123", false).indicatesSuccess())
        Preferences.setAppStartedBefore(true)
        val start = RunningApp.launch<StartPageActivity>()
        // The notice is found by the answer's own text, so the same helper serves both Agree and
        // Disagree.
        fun notice() = ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && answer in RunningApp.texts(it.window!!.decorView) }
        waitFor { notice() != null }
        RunningApp.click(notice()!!.window!!.decorView, answer)
        // Each issue is opened and its replica launched in turn, and the page number must show
        // before the next issue is opened.
        val replicas = listOf("mp-2024-06-13", "mp-2023-06-14").map { issue ->
            IssueDownloadService.forIssue(IssueIdentifier(1, issue)).open()
            var started: Intent? = null
            waitFor { shadowOf(start.get()).nextStartedActivity?.also { started = it } != null }
            RunningApp.launch<ReplicaActivity>(started!!).also { waitFor { it.get().findViewById<TextView>(R.id.pagenum_label).text.isNotEmpty() } }
        }
        // The app goes to the background; Robolectric runs no process lifecycle, so its observer is told as Android would.
        Analytics.AppLifecycleObserver.onStop(ProcessLifecycleOwner.get())
        // A batch sent then is on its way at once: two seconds are time enough for it to arrive.
        repeat(200) { if (RunningApp.server!!.collectedBatches().size == before) Thread.sleep(10) }
        // Returns only the new batches; if none arrived within the wait, the list is empty.
        return RunningApp.server!!.collectedBatches().drop(before)
    }

    @Test
    fun withAnalyticsConsentTheOpenedIssuesReachTheEventCollector() {
        // Exactly one batch must arrive; its events are filtered to publication opens, which keep
        // the order the issues were opened in.
        val opened = batchesAfterOpeningTwoIssues("Agree").single().filter { it.path("name").asText() == Analytics.EVENT_PUBLICATION_OPEN }
        assertEquals(listOf("mp-2024-06-13", "mp-2023-06-14"), opened.map { it.path("properties").path("publication_uid").asText() })
        assertEquals(listOf("2024-06-13", "2023-06-14"), opened.map { it.path("properties").path("publication_slug").asText() })
        assertEquals("morning-post", opened[0].path("properties").path("title_slug").asText())
        // The title id is reported as a string.
        assertEquals("1", opened[0].path("properties").path("title_uid").asText())
        assertEquals("examplepaper", opened[0].path("app").asText())
    }

    @Test
    fun withoutAnalyticsConsentNothingReachesTheEventCollector() {
        // Disagree must leave the collector with no new batch at all.
        assertEquals(emptyList<JsonNode>(), batchesAfterOpeningTwoIssues("Disagree"))
    }
}
