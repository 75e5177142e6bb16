/*
 * Starts Koin with the application and the main CMP module and routes the app config's cmp field
 * through a ConfigurationRepository into ConsentManagementModuleHolder. Each test then drives the
 * intro and settings dialogs on a plain FragmentActivity and checks which features have consent.
 * Each test selects its CMP first, because the holder answers from whatever module the last
 * configuration installed. The IO scheduler is swapped for a trampoline in setUp and restored in
 * tearDown, and Koin is stopped after each test so the next test starts a fresh one.
 */
package se.synenia.media.reader.consentmanagement

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import kotlinx.serialization.json.Json
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.ksp.generated.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import se.synenia.media.reader.consentmanagement.ConsentManagementModule.CmpModuleStatus
import se.synenia.media.reader.consentmanagement.di.module.MainCmpKoinModule
import se.synenia.prenly.domain.consentmanagement.Cmp.Feature
import se.synenia.prenly.domain.consentmanagement.Cmp.Purpose
import se.synenia.prenly.domain.serialization.defaultJson
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import unnamed.ConfigurationRepository
import se.synenia.media.reader.BareApplication
import org.robolectric.annotation.Config

/** Giving, refusing and changing consent through the holder, with each CMP the app config can select. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class ConsentManagementTest {
    private val holder get() = ConsentManagementModuleHolder
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        // With the trampoline, work scheduled on the IO scheduler runs on the calling thread, so
        // its results are in place when the next line asserts.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val app = RuntimeEnvironment.getApplication()
        startKoin { modules(module { single<Application> { app } }, MainCmpKoinModule().module) }
        // The activity only hosts the dialogs.
        activity = Robolectric.setupActivity(FragmentActivity::class.java)
    }

    @After
    fun tearDown() {
        stopKoin()
        RxJavaPlugins.reset()
    }

    /** The app config selects the CMP; the holder follows each configuration, as the app's start wires it. */
    private fun selectByConfig(cmp: String) {
        val configuration = ConfigurationRepository()
        // The holder is updated from each cmp value the repository emits, so the subscription is
        // made before the configuration is set.
        configuration.cmp.subscribe { ConsentManagementModuleHolder.updateCmpModule(it) }
        // The given JSON becomes the cmp field: for {"type": "none"} the decoded text is {"cmp":
        // {"type": "none"}}.
        configuration.setConfiguration(Json.defaultJson.decodeFromString(AppConfigurationStorage.serializer(), """{"cmp": $cmp}"""))
    }

    private fun latestDialog(): AlertDialog {
        // Dialogs are shown through posted main-thread work, so the looper is idled first; the
        // cast fails if the newest dialog is not an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.toggle(position: Int) {
        // The position counts rows of the dialog's list, starting from 0.
        shadowOf(listView).performItemClick(position)
    }

    private fun AlertDialog.click(button: Int) {
        getButton(button).performClick()
        // Idling after the click lets the dialog's posted handling finish before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `without a CMP every feature may run and nothing is asked`() {
        selectByConfig("""{"type": "none"}""")
        assertFalse(holder.isCmpEnabled())
        assertFalse(holder.shouldDisplayConsentIntroDialog())
        assertTrue(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
    }

    @Test
    fun `the app's own CMP asks, takes the user's choice, and the choice can be changed later`() {
        selectByConfig(
            """{"type": "prenly", "version_hash": "own-v1", "consent_expires_in": 86400,
                "feature_by_purpose": {"necessary": ["auth"], "analytical": ["firebase-analytics"]},
                "purposes": [{"id": "necessary", "approved": true, "changeable": false}, {"id": "analytical"}]}"""
        )
        // With nothing chosen yet, the intro dialog is still due.
        assertTrue(holder.shouldDisplayConsentIntroDialog())
        // A feature under a mandatory purpose runs before any choice; the others wait for consent.
        assertTrue(holder.hasConsentForFeature(Feature.AUTH))
        assertFalse(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))

        holder.displayCmpIntroDialog(activity)
        // The positive button takes the offered consent; afterwards the intro is no longer due and
        // the analytical feature may run.
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertFalse(holder.shouldDisplayConsentIntroDialog())
        assertTrue(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
        // A feature mapped to no purpose never runs.
        assertFalse(holder.hasConsentForFeature(Feature.YOUTUBE))

        holder.displayCmpSettingsDialog(activity)
        val settings = latestDialog()
        settings.toggle(0) // necessary cannot be changed
        // Row 1 is the analytical purpose; clicking it withdraws the consent given in the intro.
        settings.toggle(1)
        settings.click(DialogInterface.BUTTON_POSITIVE)
        assertFalse(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
        assertTrue(holder.hasConsentForFeature(Feature.AUTH))
        // The report maps each purpose to its stored choice: necessary stays true, and analytical
        // is now false.
        assertEquals(mapOf(Purpose.NECESSARY to true, Purpose.ANALYTICAL to false), holder.getConsentReport().prenlyConsentsStatus)
    }

    @Test
    fun `with Didomi the notice gives consent per purpose and vendor, and its preferences change it`() {
        selectByConfig(
            """{"type": "didomi", "version_hash": "didomi-v1", "api_key": "test-key", "notice_id": "notice",
                "feature_by_purpose": {"analytical": ["firebase-analytics"]}, "purpose_ids": {"analytical": "analytics"},
                "vendor_ids_by_feature": {"firebase-analytics": ["c:firebase"]}}"""
        )
        // The test observer records every status emitted from here on.
        val statuses = holder.subscribeForConsentModuleStatusChanges().test()
        assertTrue(holder.isCmpEnabled())
        assertFalse(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))

        holder.displayCmpIntroDialog(activity)
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
        // The last status after the choice tells subscribers that the consents changed.
        assertEquals(CmpModuleStatus.CONSENTS_CHANGED, statuses.values().last())

        holder.displayCmpSettingsDialog(activity)
        val preferences = latestDialog()
        preferences.toggle(3) // the first vendor, after the notice's three purposes
        preferences.click(DialogInterface.BUTTON_POSITIVE)
        // Clearing c:firebase, the only vendor listed for firebase-analytics, is enough to
        // withdraw the feature's consent.
        assertFalse(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
    }
}
