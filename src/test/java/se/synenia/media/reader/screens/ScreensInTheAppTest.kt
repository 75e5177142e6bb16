/*
 * Robolectric tests that launch the real StartPageActivity through RunningApp against a server
 * started once for the whole class. They walk the titles tab, the title page, the locked-issue
 * purchase and login dialogs, and the settings tab. Each step acts on views, then polls with
 * waitFor, which drains the main looper while requests complete on other threads. Every
 * interaction is therefore followed by a wait for its visible result. The server outlives single
 * tests, so state on it, such as which users are logged in, carries from one test to the next.
 */
package se.synenia.media.reader.screens

import android.graphics.PixelFormat
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Button
import android.widget.EditText
import android.webkit.WebView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import se.synenia.media.reader.R
import se.synenia.media.reader.replica.screens.ReplicaActivity
import se.synenia.media.reader.activity.RunningApp
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.device.PrenlyDeviceUuidFactory
import se.synenia.media.reader.dialog.LoginModalDialog
import se.synenia.media.reader.dialog.PurchaseModalDialog
import se.synenia.media.reader.issuemanager.IssueManager.DownloadStatus
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler
import se.synenia.media.reader.screens.settings.SettingsFragment
import se.synenia.media.reader.screens.settings.licenses.LicensesActivity
import se.synenia.media.reader.screens.startpage.model.TabPage
import se.synenia.media.reader.screens.titlepage.TitlePageFragment
import se.synenia.media.reader.screens.titlesoverview.TitlesOverviewFragment
import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.media.reader.titlemanager.storage.TitleStorage
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.Preferences
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Repository

/** The pages as the running app opens them (its Application, Koin and start page), on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ScreensInTheAppTest {
    /**
     * One server serves every test in the class: it starts before the first test and stops after
     * the last.
     */
    companion object {
        @BeforeClass @JvmStatic fun startServer() {
            RunningApp.startServer()
        }
        @AfterClass @JvmStatic fun stopServer() = RunningApp.stopServer()
    }

    /**
     * Runs after each test, whatever its result, to end what RunningApp launched.
     */
    @After
    fun stop() = RunningApp.stop()

    /** The shown item of the list whose texts hold the text. */
    private fun RecyclerView.item(text: String): View {
        var found: View? = null
        // Only the children attached now are searched, meaning rows currently laid out, not the
        // whole adapter. Returns the first row whose text contains the given text, and fails
        // through waitFor's timeout if none appears.
        waitFor { (0 until childCount).map { getChildAt(it) }.firstOrNull { v -> RunningApp.texts(v).any { text in it } }?.also { found = it } != null }
        return found!!
    }

    /** A later start (the first-run steps are over, the user's title picked), on the titles tab. */
    private fun startOnTheTitlesTab(): StartPageActivity {
        Preferences.setAppStartedBefore(true)
        TitleStorage().setUserTitle(UserTitleSelection.SelectedTitle(1))
        // ARG_OPEN_TAB asks for the titles tab. get() returns only the activity, not its
        // controller.
        return RunningApp.launch<StartPageActivity>(
            RunningApp.launcherIntent().putExtra(StartPageActivity.ARG_OPEN_TAB, TabPage.TabPageType.TITLE_PAGE),
        ).get()
    }

    /** Opens Morning Post's title page from the titles tab, as a user taps it. */
    private fun StartPageActivity.openTitlePage(): TitlePageFragment {
        var titles: TitlesOverviewFragment? = null
        // The list is looked up only after the fragment is resumed, because requireView throws
        // until the fragment has a view.
        waitFor { supportFragmentManager.fragments.firstNotNullOfOrNull { it as? TitlesOverviewFragment }?.also { titles = it }?.isResumed == true }
        titles!!.requireView().findViewById<RecyclerView>(R.id.title_list).item("Morning Post").performClick()
        var page: TitlePageFragment? = null
        // The tap replaces nothing the test holds; it awaits a separate TitlePageFragment in the
        // same way.
        waitFor { supportFragmentManager.fragments.firstNotNullOfOrNull { it as? TitlePageFragment }?.also { page = it }?.isResumed == true }
        return page!!
    }

    /**
     * True while any TitlePageFragment is still attached. Used to confirm that the page has
     * closed.
     */
    private val StartPageActivity.titlePageShown get() = supportFragmentManager.fragments.any { it is TitlePageFragment }

    @Test
    fun titlesTabOpensATitlesPageWhichDownloadsDeletesOpensAnIssueAndClosesOnBack() {
        // Logs in through the Repository before launch; check throws if the result does not
        // indicate success.
        check(KoinJavaComponent.get<Repository>(Repository::class.java).authenticate("anna@example.com", "reader123", false).indicatesSuccess())
        val start = startOnTheTitlesTab()
        val page = start.openTitlePage()
        // Opaque, over the titles list.
        assertEquals(PixelFormat.OPAQUE, page.requireView().background.opacity)
        // The title page's issue list uses the same title_list id as the titles overview.
        val issues = page.requireView().findViewById<RecyclerView>(R.id.title_list)
        val issue = IssueIdentifier(1, "mp-2024-06-14")
        val status = PrenlyIssueManager.getInstance().issueDownloadStatusFlow
        // Looks the row up on each call instead of holding one view.
        fun downloadButton() = issues.item("Morning Post 14 June 2024").findViewById<View>(R.id.download_button)
        // The first click starts the download. The test waits for DOWNLOADED, then for the
        // button's description to begin with Delete, before clicking again.
        downloadButton().performClick()
        status.await { it[issue]?.downloadStatus == DownloadStatus.DOWNLOADED }
        waitFor { downloadButton().contentDescription.startsWith("Delete") }
        downloadButton().performClick()
        // Any status other than DOWNLOADED counts, including a missing entry, since a null status
        // also passes.
        status.await { it[issue]?.downloadStatus != DownloadStatus.DOWNLOADED }

        // Robolectric records the started activity without running it, so the intent's component
        // is checked.
        issues.item("Morning Post 14 June 2024").performClick()
        // peek leaves the intent in place; nextStartedActivity on the next line consumes it.
        waitFor { shadowOf(start).peekNextStartedActivity() != null }
        assertEquals(ReplicaActivity::class.java.name, shadowOf(start).nextStartedActivity.component?.className)

        // The page's back arrow, and Back, return to the titles tab.
        val titlesTab = start.findViewById<ViewPager2>(R.id.view_pager).currentItem
        page.requireView().findViewById<View>(R.id.back_button).performClick()
        waitFor { !start.titlePageShown }
        // Reopened, so Back is tested apart from the arrow.
        start.openTitlePage()
        start.onBackPressed()
        waitFor { !start.titlePageShown }
        assertEquals(titlesTab, start.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        // No shown dialog may hold the exit_app text; Back closed the page instead of offering to
        // leave the app.
        assertTrue(ShadowDialog.getShownDialogs().none { start.getString(R.string.exit_app) in RunningApp.texts(it.window!!.decorView) })
    }

    @Test
    fun loggingInOnALockedIssueSaysSo() {
        val start = startOnTheTitlesTab()
        start.openTitlePage().requireView().findViewById<RecyclerView>(R.id.title_list).item("Morning Post 14 June 2024").performClick()
        // Waits for the dialog fragment with that tag to resume, then looks it up again to return
        // its view, because the wait keeps only a boolean.
        fun dialog(tag: String): View {
            waitFor { (start.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.isResumed == true }
            return (start.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
        }
        val offer = dialog(PurchaseModalDialog.TAG).findViewById<Button>(R.id.login_button)
        // isShown also needs every ancestor to be visible, so the click waits until the button is
        // actually displayed.
        waitFor { offer.isShown }
        offer.performClick()
        val login = dialog(LoginModalDialog.getStaticDialogTag())
        // A user the other tests here leave logged out, so the server's device limit is not reached.
        login.findViewById<EditText>(R.id.username_input).setText("bo@example.com")
        login.findViewById<EditText>(R.id.password_input).setText("herald2024")
        login.findViewById<Button>(R.id.login_button).performClick()
        // Success is any text in the activity window containing the login_success string.
        waitFor { start.getString(R.string.login_success) in RunningApp.texts(start.window.decorView) }
    }

    @Test
    fun settingsTabLogsInAndOutChoosesPrivacyAndAutomaticDownloadsAndShowsTheLicences() {
        // As on a later start: the first-run steps are over, the user's title is the first one.
        Preferences.setAppStartedBefore(true)
        TitleStorage().setUserTitle(UserTitleSelection.SelectedTitle(1))
        // Each call launches a fresh activity on the settings tab. It returns the controller, for
        // closing, together with the settings fragment's view.
        fun startOnSettings(): Pair<ActivityController<StartPageActivity>, View> {
            val app = RunningApp.launch<StartPageActivity>(
                RunningApp.launcherIntent().putExtra(StartPageActivity.ARG_OPEN_TAB, TabPage.TabPageType.SETTINGS),
            )
            val start = app.get()
            var settings: SettingsFragment? = null
            waitFor { start.supportFragmentManager.fragments.firstNotNullOfOrNull { it as? SettingsFragment }?.also { settings = it }?.isResumed == true }
            val page = settings!!.requireView()
            // Weekend Magazine appears once the title list has reached the page.
            waitFor { "Weekend Magazine" in RunningApp.texts(page) }
            // The start's title fetch is done once the app's request queue reaches a later job.
            val fetched = CountDownLatch(1)
            ApiRequestHandler.postRequest { fetched.countDown() }
            // The latch is polled through waitFor, so the main looper keeps running while the
            // queue drains.
            waitFor { fetched.count == 0L }
            return app to page
        }
        // Finds the automatic download switch with the text Morning Post; single fails if there
        // are none or several.
        fun View.morningPostIsOn() = findViewById<ViewGroup>(R.id.settings_automatic_download_titles).children
            .map { it as CompoundButton }.single { it.text == "Morning Post" }.isChecked

        // The title list preselects Morning Post until the user chooses; the next start shows and reports it.
        startOnSettings().first.close()
        // After the first start closes, the stored offline titles hold just title 1, the
        // preselection.
        assertEquals(listOf(1), Preferences.getOfflineTitles())
        // Declared with var, because page is replaced after the restart at the end of the test.
        var (app, page) = startOnSettings()
        val start = app.get()
        // The device id that the server keys reports by.
        val device = PrenlyDeviceUuidFactory(start).deviceUuid
        // Reads offline_title_ids from the server's report for this device as a set, so order and
        // duplicates are ignored. Gives null when there is no report or no such field.
        fun reported() = RunningApp.server!!.report(device)?.path("offline_title_ids")?.map { it.asInt() }?.toSet()
        assertTrue(page.morningPostIsOn())
        waitFor { reported() == setOf(1) }

        RunningApp.click(page, "Log in")
        var login: View? = null
        // The login dialog is found by its tag; its view is kept once it exists.
        waitFor { start.supportFragmentManager.findFragmentByTag(LoginModalDialog.getStaticDialogTag())?.view?.also { login = it } != null }
        with(login!!) {
            findViewById<EditText>(R.id.username_input).setText("anna@example.com")
            findViewById<EditText>(R.id.password_input).setText("reader123")
            findViewById<View>(R.id.login_button).performClick()
        }
        // The page swaps Log in for Log out after the login succeeds.
        waitFor { "Log out" in RunningApp.texts(page) }

        RunningApp.click(page, "Privacy settings")
        // Only checks that a showing dialog with a Save text appears; the dialog is left open.
        waitFor { ShadowDialog.getShownDialogs().any { it.isShowing && "Save" in RunningApp.texts(it.window!!.decorView) } }

        // Each switch sends the device report with the titles that are on.
        RunningApp.click(page, "Weekend Magazine")
        // Trace: {1} plus Weekend Magazine gives {1, 3}; Morning Post off leaves {3}; Weekend
        // Magazine off again leaves the empty set.
        waitFor { reported() == setOf(1, 3) }
        RunningApp.click(page, "Morning Post")
        waitFor { reported() == setOf(3) }
        RunningApp.click(page, "Weekend Magazine")
        waitFor { reported() == emptySet<Int>() }
        RunningApp.click(page, "Download over mobile data")
        // Asserted right after the click, without waitFor.
        assertTrue(Preferences.getSilentPushUseMobileData())

        RunningApp.click(page, "Log out")
        waitFor { "Log in" in RunningApp.texts(page) }
        // UserManager agrees with the page that no one is logged in.
        assertFalse(UserManager.isLoggedIn())

        RunningApp.click(page, "Licences")
        // The click only records the intent, so the licences activity is built from it and set up
        // by hand.
        val licences = Robolectric.buildActivity(LicensesActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        val shown = shadowOf(licences.findViewById<WebView>(R.id.licenses_webview)).lastLoadData.data
        assertTrue(shown.contains("io.reactivex.rxjava3:rxjava 3.1.9 - Apache License 2.0"))

        // The user's choice outlives the preselection: after a restart Morning Post is still off.
        app.close()
        page = startOnSettings().second
        assertFalse(page.morningPostIsOn())
        // The stored list stays empty; it is not reset to the preselected title 1.
        assertEquals(emptyList<Int>(), Preferences.getOfflineTitles())
    }
}
