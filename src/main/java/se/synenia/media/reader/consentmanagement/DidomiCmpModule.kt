/*
 * Adapts the Didomi SDK to ConsentManagementModule: the constructor initializes the SDK and pushes
 * INITIALIZED and CONSENTS_CHANGED into a BehaviorSubject that callers observe. Each consent check
 * reads the user's current status from the SDK again, mapping a feature to vendor ids and a
 * purpose to a Didomi purpose id through config. A feature passes only if it has at least one
 * mapped vendor, every vendor is enabled, the purpose list is not empty, and every purpose is
 * mandatory or enabled. debugConsentFor applies the same checks but records a reason for each one,
 * and getConsentReport returns the raw status maps.
 */
package se.synenia.media.reader.consentmanagement

import android.app.Application

import androidx.fragment.app.FragmentActivity

import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.ErrorEvent
import io.didomi.sdk.events.EventListener

import java.util.EnumMap
import java.util.LinkedHashMap

import se.synenia.media.reader.consentmanagement.ConsentManagementModule.CmpModuleStatus
import se.synenia.media.reader.consentmanagement.ConsentManagementModule.CmpModuleStatus.CONSENTS_CHANGED
import se.synenia.media.reader.consentmanagement.ConsentManagementModule.CmpModuleStatus.INITIALIZED
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.Cmp.Feature
import se.synenia.prenly.domain.consentmanagement.Cmp.Purpose
import se.synenia.prenly.domain.consentmanagement.DidomiCmp

import unnamed.ConsentDebugResult as DebugConsent
import unnamed.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class DidomiCmpModule(application: Application, private val config: DidomiCmp.Config) :
    ConsentManagementModule {

    /**
     * Gives the same accessOk as hasConsentFor for the same input, but runs both the vendor and
     * purpose checks so details reports every failure, joined with ", ". For example, vendors [a,
     * b] with only b disabled and no purposes gives false and "services not enabled: [b], no
     * purpose mapped to feature".
     */
    override fun debugConsentFor(feature: Feature, purposes: List<Purpose>): DebugConsent {
        val didomiServicesIds = config.vendorIdsByFeature[feature] ?: emptyList()

        // Starts true and is cleared by any failing check; nothing sets it back.
        var accessOk = true

        val details = buildList {
            if (didomiServicesIds.isEmpty()) {
                accessOk = false
                add("no service mapped to feature")
            } else {
                val servicesNotEnabled = buildList {
                    for (id in didomiServicesIds) {
                        // Each call reads the whole vendor status map from the SDK again.
                        if (!hasConsentForService(id)) {
                            add(id)
                        }
                    }
                }

                if (servicesNotEnabled.isEmpty()) {
                    add("all services consented")
                } else {
                    accessOk = false
                    add("services not enabled: ${servicesNotEnabled.joinToString(",", prefix = "[", postfix = "]")}")
                }
            }

            if (purposes.isEmpty()) {
                accessOk = false
                add("no purpose mapped to feature")
            } else {
                val purposesNotEnabled = buildList {
                    for (purpose in purposes) {
                        if (!hasConsentForPurpose(purpose)) {
                            add(purpose.id)
                        }
                    }
                }

                if (purposesNotEnabled.isEmpty()) {
                    add("all purposes consented")
                } else {
                    accessOk = false
                    add("purposes not enabled: ${purposesNotEnabled.joinToString(",", prefix = "[", postfix = "]")}")
                }
            }
        }.joinToString()

        return DebugConsent(accessOk, details)
    }

    override fun hasConsentFor(feature: Feature, purposes: List<Purpose>): Boolean {
        // Look up the Didomi vendor ids mapped to the feature
        val didomiServicesIds = config.vendorIdsByFeature[feature] ?: emptyList()
        // The isNotEmpty checks are needed because all on an empty list returns true, so an
        // unmapped feature or an empty purpose list would otherwise pass.
        return didomiServicesIds.isNotEmpty() &&
            didomiServicesIds.all { hasConsentForService(it) } &&
            purposes.isNotEmpty() && purposes.all { purpose ->
                hasConsentForPurpose(purpose)
            }
    }

    /**
     * A BehaviorSubject replays its latest status to new subscribers, so a subscriber that arrives
     * after onReady still gets a value.
     */
    private var cmpUpdatesStream = BehaviorSubject.create<CmpModuleStatus>()

    /**
     * Any exception during setup is logged and swallowed, so the module is still built but its
     * stream may never emit.
     */
    init {
        try {
            Didomi.getInstance().apply {
                onError {
                    Logger.logError("CMP Error")
                }
                initialize(
                    application,
                    DidomiInitializeParameters(
                        apiKey = config.apiKey,
                        noticeId = config.noticeId,
                    ),
                )
                addEventListener(
                    object : EventListener() {
                        override fun consentChanged(event: ConsentChangedEvent) {
                            super.consentChanged(event)
                            cmpUpdatesStream.onNext(CONSENTS_CHANGED)
                        }

                        override fun error(event: ErrorEvent) {
                            super.error(event)
                            Logger.logError(event.errorMessage)
                        }
                    },
                )
                // INITIALIZED is emitted only from this SDK ready callback.
                onReady {
                    cmpUpdatesStream.onNext(INITIALIZED)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun subscribeForCmpStatusChanges(): Observable<CmpModuleStatus> {
        return cmpUpdatesStream.hide()
    }

    private fun hasConsentForPurpose(purpose: Purpose): Boolean {
        // Mandatory purposes count as consented without asking the SDK.
        return purpose.mandatory || didUserConsentForPurpose(purpose)
    }

    private fun didUserConsentForPurpose(
        purpose: Purpose,
    ): Boolean {
        // An unmapped purpose, a failed status read (null) or an id missing from the status map
        // all count as no consent.
        val didomiId = didomiId(purpose)
        if (didomiId != null) {
            val status = getPurposesStatus()
            if (status != null) {
                return status[didomiId] ?: false
            }
        }
        return false
    }

    private fun didomiId(purpose: Purpose): String? {
        return config.purposeIds[purpose]
    }

    /**
     * Copies the SDK vendor status into an id to enabled map in iteration order, or returns null
     * if reading it throws; callers treat null as no consent.
     */
    private fun getServicesStatus(): Map<String, Boolean>? {
        return try {
            val vendors = Didomi.getInstance().currentUserStatus.vendors
            val result: MutableMap<String, Boolean> = LinkedHashMap(vendors.size)
            for ((key, value) in vendors) {
                result[key] = value.enabled
            }
            result
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    private fun getPurposesStatus(): Map<String, Boolean>? {
        return try {
            val preferences = Didomi.getInstance().currentUserStatus.purposes
            val result: MutableMap<String, Boolean> = LinkedHashMap(preferences.size)
            for ((key, value) in preferences) {
                result[key] = value.enabled
            }
            result
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    private fun hasConsentForService(service: String): Boolean {
        val servicesStatus = getServicesStatus()
        // The configured id is migrated before lookup, so "c:abc" and "abc" both look up "abc".
        return servicesStatus?.get(migrateVendorId(service)) ?: false
    }

    private val DEPRECATED_VENDOR_PREFIX = "c:"

    /**
     * The prefix match ignores case and strips it only once from the start: "C:foo" becomes "foo",
     * "foo" stays "foo".
     */
    private fun migrateVendorId(vendorId: String): String {
        // Remove prefix "c:" if present.
        return if (vendorId.startsWith(DEPRECATED_VENDOR_PREFIX, ignoreCase = true)) {
            vendorId.substring(DEPRECATED_VENDOR_PREFIX.length)
        } else {
            vendorId
        }
    }

    override fun shouldDisplayConsentIntroDialog() = true
    override fun displayCmpIntroDialog(activity: FragmentActivity) {
        Didomi.getInstance().setupUI(activity)
    }

    override fun displayCmpSettingsDialog(activity: FragmentActivity) {
        Didomi.getInstance().showPreferences(activity)
    }

    /**
     * Matches on type only, and the values inside the DidomiCmp are not compared.
     */
    override fun <C : Cmp?> matchesConfiguration(config: C): Boolean = config is DidomiCmp

    /**
     * A failed status read falls back to an empty map, so every non-mandatory purpose then reports
     * false.
     */
    override fun getConsentReport(): ConsentManagementReport {
        val purposes = getPurposesStatus() ?: emptyMap()
        val services = getServicesStatus() ?: emptyMap()
        // Holds every Purpose entry: mandatory ones are true, and the others take their Didomi
        // status, with false if the purpose has no mapped id or no status.
        val purposeIds = Purpose.entries.associateWithTo(
            EnumMap<Purpose, Boolean>(Purpose::class.java),
        ) { purpose ->
            if (purpose.mandatory) {
                true
            } else {
                purposes[didomiId(purpose)] ?: false
            }
        }
        val consentString = Didomi.getInstance().currentUserStatus.consentString
        return ConsentManagementReport("didomi", purposes, services, purposeIds, consentString)
    }
}
