package se.synenia.media.reader.consentmanagement

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.plugins.RxJavaPlugins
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
import se.synenia.prenly.domain.consentmanagement.DidomiCmp
import se.synenia.prenly.domain.consentmanagement.FeatureByPurpose
import se.synenia.prenly.domain.consentmanagement.NoCmp
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp

/** Giving, refusing and changing consent through the holder, with each CMP the app config can select. */
@RunWith(RobolectricTestRunner::class)
class ConsentManagementTest {
    private val holder get() = ConsentManagementModuleHolder
    private val mapping = FeatureByPurpose(necessary = listOf(Feature.AUTH.id), analytical = listOf(Feature.FIREBASE_ANALYTICS.id))
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val app = RuntimeEnvironment.getApplication()
        startKoin { modules(module { single<Application> { app } }, MainCmpKoinModule().module) }
        activity = Robolectric.setupActivity(FragmentActivity::class.java)
    }

    @After
    fun tearDown() {
        stopKoin()
        RxJavaPlugins.reset()
    }

    private fun latestDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.toggle(position: Int) {
        shadowOf(listView).performItemClick(position)
    }

    private fun AlertDialog.click(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `without a CMP every feature may run and nothing is asked`() {
        holder.updateCmpModule(NoCmp(mapping, "none"))
        assertFalse(holder.isCmpEnabled())
        assertFalse(holder.shouldDisplayConsentIntroDialog())
        assertTrue(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
    }

    @Test
    fun `the app's own CMP asks, takes the user's choice, and the choice can be changed later`() {
        val purposes = listOf(
            PrenlyCmp.Config.PrenlyPurposes("necessary", approved = true, changeable = false),
            PrenlyCmp.Config.PrenlyPurposes("analytical", approved = false, changeable = true),
        )
        holder.updateCmpModule(PrenlyCmp(mapping, "own-v1", PrenlyCmp.Config(PrenlyCmp.Config.Texts(purposes), 86_400, 0)))
        assertTrue(holder.shouldDisplayConsentIntroDialog())
        // A feature under a mandatory purpose runs before any choice; the others wait for consent.
        assertTrue(holder.hasConsentForFeature(Feature.AUTH))
        assertFalse(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))

        holder.displayCmpIntroDialog(activity)
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertFalse(holder.shouldDisplayConsentIntroDialog())
        assertTrue(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
        // A feature mapped to no purpose never runs.
        assertFalse(holder.hasConsentForFeature(Feature.YOUTUBE))

        holder.displayCmpSettingsDialog(activity)
        val settings = latestDialog()
        settings.toggle(0) // necessary cannot be changed
        settings.toggle(1)
        settings.click(DialogInterface.BUTTON_POSITIVE)
        assertFalse(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
        assertTrue(holder.hasConsentForFeature(Feature.AUTH))
        assertEquals(mapOf(Purpose.NECESSARY to true, Purpose.ANALYTICAL to false), holder.getConsentReport().prenlyConsentsStatus)
    }

    @Test
    fun `with Didomi the notice gives consent per purpose and vendor, and its preferences change it`() {
        val config = DidomiCmp.Config(
            apiKey = "test-key", noticeId = "notice",
            purposeIds = mapOf(Purpose.ANALYTICAL to "analytics"),
            vendorIdsByFeature = mapOf(Feature.FIREBASE_ANALYTICS to listOf("c:firebase")),
        )
        holder.updateCmpModule(DidomiCmp(mapping, "didomi-v1", config))
        val statuses = holder.subscribeForConsentModuleStatusChanges().test()
        assertTrue(holder.isCmpEnabled())
        assertFalse(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))

        holder.displayCmpIntroDialog(activity)
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
        assertEquals(CmpModuleStatus.CONSENTS_CHANGED, statuses.values().last())

        holder.displayCmpSettingsDialog(activity)
        val preferences = latestDialog()
        preferences.toggle(3) // the first vendor, after the notice's three purposes
        preferences.click(DialogInterface.BUTTON_POSITIVE)
        assertFalse(holder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS))
    }
}
