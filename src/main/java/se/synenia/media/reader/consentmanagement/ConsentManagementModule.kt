/*
 * Contract for a consent-management backend. It shows intro and settings dialogs, reports status
 * changes as a stream, answers consent questions per feature and purpose, and tells whether it
 * already fits a given Cmp configuration.
 */
package se.synenia.media.reader.consentmanagement

import androidx.fragment.app.FragmentActivity

import se.synenia.prenly.domain.consentmanagement.Cmp

import unnamed.ConsentDebugResult
import io.reactivex.rxjava3.core.Observable

interface ConsentManagementModule {
    /**
     * Values emitted by subscribeForCmpStatusChanges.
     */
    enum class CmpModuleStatus {
        INITIALIZED,
        CONSENTS_CHANGED,
        INVALIDATED
    }

    fun shouldDisplayConsentIntroDialog(): Boolean

    fun displayCmpIntroDialog(activity: FragmentActivity)
    fun displayCmpSettingsDialog(activity: FragmentActivity)
    fun subscribeForCmpStatusChanges(): Observable<CmpModuleStatus>
    fun hasConsentFor(feature: Cmp.Feature, purposes: List<Cmp.Purpose>): Boolean
    fun debugConsentFor(feature: Cmp.Feature, purposes: List<Cmp.Purpose>): ConsentDebugResult

    fun getConsentReport(): ConsentManagementReport

    /**
     * ConsentManagementModuleHolder uses this to decide whether it can keep the current module for
     * a new configuration.
     */
    fun <C : Cmp?> matchesConfiguration(config: C): Boolean
}
