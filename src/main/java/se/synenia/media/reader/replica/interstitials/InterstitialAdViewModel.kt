package se.synenia.media.reader.replica.interstitials

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.asFlow
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.consentmanagement.isNoCmp
import se.synenia.media.reader.web.model.UserConsent
import unnamed.ConfigurationRepository

/**
 * What interstitial ads are shown with: the app's web address (the ads' base address and the
 * consent cookie's host) and the user's consent, again whenever the consent changes. While the
 * model lives, the consent cookie follows it.
 */
class InterstitialAdViewModel(private val configurationRepository: ConfigurationRepository) : ViewModel() {
    /**
     * Emits the current data first, then again on each consent change. Each collector gets its own
     * subscription.
     */
    val adConsentDataFlow: Flow<AdConsentData> =
        ConsentManagementModuleHolder.subscribeForConsentModuleStatusChanges().asFlow()
            .map { adConsentData() }
            .onStart { emit(adConsentData()) }

    init {
        // The cookie updater stops when viewModelScope is cancelled as the model is cleared.
        viewModelScope.launch { CookieUpdater(adConsentDataFlow).start() }
    }

    // Without a consent management there is no consent to pass on.
    private fun adConsentData(): AdConsentData {
        // The app address is null while no configuration is stored.
        val report = ConsentManagementModuleHolder.getConsentReport()
        return AdConsentData(
            configurationRepository.storedConfiguration?.appBaseUrl?.let { HostAndUrl(it) },
            report.takeUnless { it.isNoCmp() }?.let { UserConsent(it.purposeConsentsStatus.orEmpty(), it.serviceConsentsStatus.orEmpty(), it.tcString) },
        )
    }
}
