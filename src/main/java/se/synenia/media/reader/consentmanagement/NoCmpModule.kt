/*
 * Used when no consent platform is configured: it grants every consent, shows no dialogs, reports
 * INITIALIZED straight away and returns the shared no-CMP report.
 */
package se.synenia.media.reader.consentmanagement

import androidx.fragment.app.FragmentActivity

import se.synenia.media.reader.consentmanagement.ConsentManagementModule.CmpModuleStatus
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.Cmp.Feature
import se.synenia.prenly.domain.consentmanagement.Cmp.Purpose
import se.synenia.prenly.domain.consentmanagement.NoCmp

import unnamed.ConsentDebugResult as DebugConsent
import io.reactivex.rxjava3.core.Observable

object NoCmpModule : ConsentManagementModule {
    override fun shouldDisplayConsentIntroDialog() = false
    override fun displayCmpIntroDialog(activity: FragmentActivity) {
        // Nothing to display
    }

    override fun displayCmpSettingsDialog(activity: FragmentActivity) {
        // Nothing to display
    }

    /**
     * A null configuration also selects this module, not just NoCmp.
     */
    override fun <C : Cmp?> matchesConfiguration(config: C): Boolean = config is NoCmp || config == null

    override fun subscribeForCmpStatusChanges(): Observable<CmpModuleStatus> {
        // Emits INITIALIZED once and completes, so subscribers never see CONSENTS_CHANGED.
        return Observable.just(CmpModuleStatus.INITIALIZED)
    }

    /**
     * Grants consent whatever the feature and purposes, even an empty list.
     */
    override fun hasConsentFor(feature: Feature, purposes: List<Purpose>) = true

    override fun debugConsentFor(feature: Feature, purposes: List<Purpose>): DebugConsent {
        return DebugConsent(accessOk = true, details = "no CMP")
    }

    override fun getConsentReport(): ConsentManagementReport {
        // Returns the same instance every time, so isNoCmp, which compares by reference, holds for
        // it.
        return NO_CMP_REPORT
    }
}
