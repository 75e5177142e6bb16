package se.synenia.media.reader.replica

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import org.koin.core.context.loadKoinModules
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent
import org.robolectric.Shadows.shadowOf
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.ads.AdsManager
import se.synenia.media.reader.ads.api.AdsRouterApi
import se.synenia.media.reader.ads.hasadsloader.AppConfigHasAdsLoader
import se.synenia.media.reader.consentmanagement.ConsentManagementModule
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.consentmanagement.ConsentManagementReport
import se.synenia.media.reader.consentmanagement.NoCmpModule
import se.synenia.media.reader.consentmanagement.TestConsent
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.replica.interstitials.InterstitialAdViewModel
import se.synenia.media.reader.replica.renderer.cache.RenderCache
import se.synenia.media.reader.replica.screens.ReplicaViewModel
import se.synenia.media.reader.replica.screens.state.ReplicaScreenActionProcessor
import se.synenia.media.reader.replica.screens.state.ReplicaScreenActionProcessorImpl
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCaseImpl
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.FeatureByPurpose
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import unnamed.ConfigurationRepository

/** The replica screens' Koin definitions, as the app's modules give them, over the backend stand-in. */
object ReplicaTestApp {
    /**
     * The default issue for viewModel. viewModel always passes it as the first Params identifier,
     * whatever issueIdentifier the caller asks for.
     */
    val issue = IssueIdentifier(1, "mp-2023-06-14")
    /**
     * Shares title id 1 with issue. Passing it as issueIdentifier gives a model whose two Params
     * identifiers differ.
     */
    val sport = IssueIdentifier(1, "mp-2023-06-14-sport")
    /**
     * Stored as appBaseUrl in the configuration that start sets.
     */
    const val APP_BASE_URL = "https://reader.example"

    // A consent management in use, which reports the consent the test gives.
    private val cmp = PrenlyCmp(FeatureByPurpose(), "test", PrenlyCmp.Config(PrenlyCmp.Config.Texts(emptyList()), 0, 0))

    /** A user's consent to marketing, or its refusal, with the TC string web content reads. */
    fun consent(marketing: Boolean) = ConsentManagementReport("prenly-cmp", mapOf(Cmp.Purpose.MARKETING.id to marketing), null, null, "TC-STRING")

    /** Without a consent report, the app runs without consent management. */
    fun start(backend: StandInBackend, collectiveWorkMode: String = "Inserted", consent: ConsentManagementReport? = null) {
        // The configuration is set first, before the issue manager setup and the module load.
        // collectiveWorkMode comes from the caller, and the interstitial ad title list holds only
        // title id 1.
        KoinJavaComponent.get<ConfigurationRepository>(ConfigurationRepository::class.java).setConfiguration(
            AppConfigurationStorage(collectiveWorkMode = collectiveWorkMode, interstitialAdsTitleIds = listOf(1), appBaseUrl = APP_BASE_URL)
        )
        // Sets up the same singleton instance that the IssueManager definition below returns.
        PrenlyIssueManager.getInstance().setup()
        TestConsent.load(backend.context as android.app.Application)
        // Adds these definitions to the Koin context that is already running; the repository
        // lookup above resolves from that same context.
        loadKoinModules(module {
            single { backend.context }
            // A factory, so every request is decided afresh. If a consent was given and the
            // requested Cmp equals the private cmp, the result is an object that delegates to
            // NoCmpModule but reports that consent. In any other case the result is NoCmpModule
            // itself. For example, start(backend) leaves consent null, so every request gets
            // NoCmpModule.
            factory<ConsentManagementModule> { params ->
                if (params.getOrNull<Cmp>() != cmp || consent == null) NoCmpModule else object : ConsentManagementModule by NoCmpModule {
                    override fun getConsentReport() = consent
                    override fun <C : Cmp?> matchesConfiguration(config: C) = false
                }
            }
            single<IssueManager> { PrenlyIssueManager.getInstance() }
            single { AdsManager(AdsRouterApi(), AppConfigHasAdsLoader(get())) }
            single { RenderCache(get()) }
            single<DownloadIssueUseCase> { DownloadIssueUseCaseImpl(get()) }
            // Each resolution builds a new processor. Its second argument comes from the caller's
            // parameters, and the definition is also bound under the ReplicaScreenActionProcessor
            // interface.
            factory { params -> ReplicaScreenActionProcessorImpl(get(), params.get(), get(), get(), get()) } bind ReplicaScreenActionProcessor::class
            viewModel { InterstitialAdViewModel(get()) }
            // The Koin-built model takes its Params from the caller. viewModel below skips Koin
            // and builds one with a fresh SavedStateHandle.
            viewModel { params -> ReplicaViewModel(get(), params.get()) }
        })
        // Runs last. With no consent the holder gets TestConsent.allowAll; otherwise it gets the
        // private cmp, the only Cmp for which the factory above returns the module that reports
        // the given consent.
        ConsentManagementModuleHolder.updateCmpModule(if (consent == null) TestConsent.allowAll else cmp)
    }

    /**
     * issueIdentifier fills only the second identifier slot; spreadId and pageNumber pass through
     * unchanged. For example, viewModel(sport, pageNumber = 3) gives Params(issue, sport, null,
     * null, 3, null).
     */
    fun viewModel(issueIdentifier: IssueIdentifier = issue, spreadId: Int? = null, pageNumber: Int? = null) =
        ReplicaViewModel(SavedStateHandle(), ReplicaViewModel.Params(issue, issueIdentifier, null, spreadId, pageNumber, null))

    /** Runs the main looper until the state passes the test; the work between runs on other threads. */
    fun ReplicaViewModel.awaitLoaded(test: (ReplicaScreenState.Loaded) -> Boolean = { true }): ReplicaScreenState.Loaded {
        // The ten-second budget is measured by wall clock, because the loading runs on other
        // threads, not on the looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs the tasks posted to the paused main looper, so state updates delivered there
            // are applied before the check.
            shadowOf(Looper.getMainLooper()).idle()
            (state.value as? ReplicaScreenState.Loaded)?.takeIf(test)?.let { return it }
            // The state is checked before the deadline, so a matching state found at the last
            // moment still returns. Otherwise this throws IllegalStateException naming the last
            // state seen.
            check(System.currentTimeMillis() < deadline) { "no such state: ${state.value}" }
            // The short sleep gives the background threads time to progress between idles.
            Thread.sleep(10)
        }
    }
}
