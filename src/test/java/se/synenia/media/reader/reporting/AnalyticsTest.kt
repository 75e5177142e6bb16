package se.synenia.media.reader.reporting

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.base.ssl.PrenlySSLConfigurationProvider
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.consentmanagement.TestConsent
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import unnamed.ConfigurationRepository
import unnamed.ReporterInitConfiguration
import se.synenia.media.reader.BareApplication

/** Reporting analytics events: held until consent is known, then sent while consent allows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class AnalyticsTest {
    @get:Rule
    val backend = StandInBackend()

    private fun reported(event: String) = ShadowLog.getLogsForTag("FA").any { "name=$event," in it.msg }

    @Test
    fun `events reach the analytics back end only while the user consents`() {
        TestConsent.load(backend.context as SyneniaReaderApplication)
        loadKoinModules(module { single { PrenlySSLConfigurationProvider.disabledProvider } })
        ConsentManagementModuleHolder.updateCmpModule(TestConsent.allowAll)
        Analytics.init(backend.context, listOf(ReporterInitConfiguration()))

        Analytics.sendExternalUrlOpen("https://example.com/a")
        assertFalse(reported(Analytics.EVENT_EXTERNAL_URL_CLICKED))
        KoinJavaComponent.get<ConfigurationRepository>(ConfigurationRepository::class.java).setConfiguration(AppConfigurationStorage())
        assertTrue(reported(Analytics.EVENT_EXTERNAL_URL_CLICKED))

        ConsentManagementModuleHolder.updateCmpModule(TestConsent.refuseAll)
        Analytics.sendBannerClick("image", "https://example.com/b")
        assertFalse(reported(Analytics.EVENT_BANNER_CLICK))
    }
}
