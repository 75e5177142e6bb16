/*
 * Tests PrenlyAppRatingManager's rules for asking for an app rating. setUp runs in a fixed order:
 * consent is loaded and set to allow everything, the configuration allows ratings, and the rating
 * storage is cleared before the manager is built over the Koin configuration repository and that
 * storage. Issues of title 1 are written through IssuesDataSource with publication dates one day
 * apart, so their order by date is fixed. Each test then changes one rule at a time: consent, the
 * config flag, which issues are read, or the time since the last ask.
 */
package se.synenia.media.reader.apprating

import android.app.Activity
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.consentmanagement.TestConsent
import se.synenia.media.reader.database.IssuesDataSource
import se.synenia.prenly.domain.model.IssueInfo
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import se.synenia.storage.model.appconfig.RatingSystemStorage
import unnamed.ConfigurationRepository
import java.util.concurrent.TimeUnit
import se.synenia.media.reader.BareApplication

/** Asking the user to rate the app when a rating activity resumes, and the rules that allow it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class PrenlyAppRatingManagerTest {
    @get:Rule
    val backend = StandInBackend()

    /**
     * A bare Activity that implements AppRatingActivity; the first test resumes it to start the
     * ask.
     */
    class RatingActivity : Activity(), AppRatingActivity

    private lateinit var storage: PrenlyAppRatingStorage
    private lateinit var manager: PrenlyAppRatingManager
    /**
     * One day in milliseconds, 86 400 000, used to set the last-ask time relative to now.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    @Before
    fun setUp() {
        TestConsent.load(backend.context as SyneniaReaderApplication)
        ConsentManagementModuleHolder.updateCmpModule(TestConsent.allowAll)
        allowRating(true)
        // clear() drops any last-ask time, so enoughTimePassedSinceLastRating starts out true, as
        // the sixty-day test shows.
        storage = PrenlyAppRatingStorage(backend.context).apply { clear() }
        manager = PrenlyAppRatingManager(backend.context as SyneniaReaderApplication, configuration(), storage)
    }

    private fun configuration() = KoinJavaComponent.get<ConfigurationRepository>(ConfigurationRepository::class.java)

    private fun allowRating(allowed: Boolean) =
        configuration().setConfiguration(AppConfigurationStorage(ratingSystem = RatingSystemStorage(allowed)))

    /** Issues of title 1, newest first; true marks one as read. */
    private fun issues(vararg read: Boolean) = read.forEachIndexed { i, isRead ->
        IssuesDataSource.createIssue(IssueInfo(1, "issue-$i", publicationDate = LocalDate(2024, 6, 30).minusDays(i), read = isRead))
    }

    @Test
    fun `a rating activity that resumes while the rules allow asks for a rating`() {
        // Seven issues with four read (indexes 0, 1, 3 and 4), which is enough for the reading
        // rule.
        issues(true, true, false, true, true, false, false)
        Robolectric.buildActivity(RatingActivity::class.java).setup()
        // The rules are checked in the background, the ask comes on the main thread.
        repeat(50) {
            ShadowLooper.idleMainLooper()
            if (storage.lastTimeRateAppShowed() > 0) return
            Thread.sleep(100)
        }
        fail("no rating was asked for")
    }

    @Test
    fun `four of a title's latest seven issues read allow it, three or older reads do not`() {
        // Nine issues, newest first: three read, four unread, then two read that fall outside the
        // latest seven, so only three of the seven count.
        issues(true, true, true, false, false, false, false, true, true)
        assertFalse(manager.hasReadLatestIssues())
        // A newer read issue shifts the window: the latest seven are now this one, three read and
        // three unread, which makes four read.
        IssuesDataSource.createIssue(IssueInfo(1, "issue-newest", publicationDate = LocalDate(2024, 7, 1), read = true))
        assertTrue(manager.hasReadLatestIssues())
    }

    @Test
    fun `sixty days must pass after the last ask`() {
        assertTrue(manager.enoughTimePassedSinceLastRating())
        // 59 days ago is inside the 60-day wait, and 60 days plus one second ago is past it, so
        // the boundary lies between these two.
        storage.setLastTimeRateAppShowed(System.currentTimeMillis() - 59 * day)
        assertFalse(manager.enoughTimePassedSinceLastRating())
        storage.setLastTimeRateAppShowed(System.currentTimeMillis() - 60 * day - 1000)
        assertTrue(manager.enoughTimePassedSinceLastRating())
    }

    @Test
    fun `without consent, or when the config does not allow ratings, nothing is asked`() {
        issues(true, true, true, true)
        // Four read issues meet the reading rule, so with consent and the config flag allowed the
        // answer is true; each later step turns one condition off.
        assertEquals(true, manager.shouldShowAppRatingDialog().blockingFirst())
        ConsentManagementModuleHolder.updateCmpModule(TestConsent.refuseAll)
        assertEquals(false, manager.shouldShowAppRatingDialog().blockingFirst())
        // Consent is restored before the config flag is turned off, so the last false comes from
        // the flag alone.
        ConsentManagementModuleHolder.updateCmpModule(TestConsent.allowAll)
        allowRating(false)
        assertEquals(false, manager.shouldShowAppRatingDialog().blockingFirst())
    }
}
