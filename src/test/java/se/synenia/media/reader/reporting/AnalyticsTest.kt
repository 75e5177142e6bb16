package se.synenia.media.reader.reporting

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import unnamed.ArticleOpenParams
import unnamed.ConfigurationRepository
import unnamed.ConsentReport
import unnamed.EventData
import unnamed.PrenlyConsents
import unnamed.PrenlyticsConfigProvider
import unnamed.PrenlyticsReporter
import unnamed.PrenlyticsReporterConfiguration
import unnamed.ReporterInitConfiguration
import se.synenia.media.reader.BareApplication
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** Reporting analytics events: held until consent is known, then sent while consent allows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class AnalyticsTest {
    @get:Rule
    val backend = StandInBackend()

    /**
     * Matches "name=<event>," inside any captured FA message. The trailing comma keeps a name from
     * matching a longer name that starts with it: name=a, does not match a line holding name=ab,.
     */
    private fun reported(event: String) = ShadowLog.getLogsForTag("FA").any { "name=$event," in it.msg }

    @Test
    fun `events reach the analytics back end only while the user consents`() {
        TestConsent.load(backend.context as SyneniaReaderApplication)
        // Any Koin lookup of PrenlySSLConfigurationProvider now gets the disabled provider.
        loadKoinModules(module { single { PrenlySSLConfigurationProvider.disabledProvider } })
        // Consent is set to allow all before Analytics.init, so only the missing configuration
        // holds the first event back.
        ConsentManagementModuleHolder.updateCmpModule(TestConsent.allowAll)
        Analytics.init(backend.context, listOf(ReporterInitConfiguration()))

        // No configuration is stored yet, so this event is held, not logged.
        Analytics.sendExternalUrlOpen("https://example.com/a")
        assertFalse(reported(Analytics.EVENT_EXTERNAL_URL_CLICKED))
        // Storing a default configuration releases the held event. The assertion follows at once,
        // with no looper run in between.
        KoinJavaComponent.get<ConfigurationRepository>(ConfigurationRepository::class.java).setConfiguration(AppConfigurationStorage())
        assertTrue(reported(Analytics.EVENT_EXTERNAL_URL_CLICKED))

        // With refused consent, the banner click that follows must not reach the log.
        ConsentManagementModuleHolder.updateCmpModule(TestConsent.refuseAll)
        Analytics.sendBannerClick("image", "https://example.com/b")
        assertFalse(reported(Analytics.EVENT_BANNER_CLICK))
    }

    @Test
    fun `the collector gets the article fields and the consent categories, without a blank consent text`() {
        // Capacity one: the handler's add throws if a second body arrives before the first is
        // taken.
        val bodies = ArrayBlockingQueue<String>(1)
        // Port 0 lets the system choose a free port, which is read back later through
        // collector.address.port.
        val collector = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        collector.createContext("/") { exchange ->
            bodies.add(exchange.requestBody.readBytes().decodeToString())
            // A 200 with length -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        collector.start()
        try {
            val reporter = PrenlyticsReporter(backend.context, PrenlySSLConfigurationProvider.disabledProvider)
            reporter.configProvider = object : PrenlyticsConfigProvider {
                override fun getGlobalEventData() = EventData(null, null)
                override fun getPrenlyticsReporterConfiguration() =
                    PrenlyticsReporterConfiguration("http://127.0.0.1:${collector.address.port}/", "key", 1, 60_000, "app")
            }
            reporter.setupConsent(true, false)
            // The consent text is a single space. The consent_text assertion below expects this
            // blank text to be left out of the payload.
            reporter.setConsentReport(ConsentReport("app", mapOf("p1" to true), null, PrenlyConsents(true, false, true), " "))
            reporter.logArticleOpen(ArticleOpenParams("1", "t", "2", "p", "2024-05-01", "3", null, "Name", "a", "s", null))

            // Waits up to ten seconds for a body. A timeout gives null, and the !! then fails the
            // test. Only the first entry of the events array is inspected.
            val event = JSONObject(bodies.poll(10, TimeUnit.SECONDS)!!).getJSONArray("events").getJSONObject(0)
            val properties = event.getJSONObject("properties")
            assertEquals("Name", properties.getString("article_name"))
            assertEquals("s", properties.getString("section_slug"))
            // The absence is checked by key, so the field must be missing, not merely null or
            // empty.
            assertFalse(properties.has("article_external_id"))
            val consent = event.getJSONObject("consent")
            assertFalse(consent.has("consent_text"))
            assertTrue(consent.getJSONObject("purposes").getBoolean("p1"))
            val categories = consent.getJSONObject("categories")
            assertTrue(categories.getBoolean("analytical") && categories.getBoolean("marketing"))
            assertFalse(categories.getBoolean("functional"))
        } finally {
            // stop(0) shuts the collector down without waiting for open exchanges, and runs even
            // when an assertion fails.
            collector.stop(0)
        }
    }
}
