/*
 * Bridges the consent-management contract to a config object and the shared consent store,
 * deciding consent per purpose from whatever the store holds at call time. On construction it
 * subscribes to store changes and relays them as module status events, then wipes stored consents
 * if they are stale, meaning the version hash differs or the expiry window has passed. Each query
 * reads the stored map once and judges purposes through hasConsentForPurpose, where mandatory
 * purposes always count as consented. release() must be called when the module is replaced, so its
 * store subscription ends.
 */
package se.synenia.media.reader.consentmanagement

import androidx.fragment.app.FragmentActivity
import org.joda.time.DateTime
import se.synenia.media.reader.consentmanagement.ConsentManagementModule.CmpModuleStatus
import se.synenia.media.reader.consentmanagement.PrenlyConsentStorage.PrenlyConsentStorageChange
import se.synenia.media.reader.consentmanagement.ui.dialog.PrenlyCmpIntroDialog
import se.synenia.media.reader.consentmanagement.ui.dialog.PrenlyCmpSettingsDialog
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp
import timber.log.Timber
import unnamed.ConsentDebugResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

internal class PrenlyCmpModule(
    private val globalConfig: PrenlyCmp,
    private val storage: PrenlyConsentStorage
) : ConsentManagementModule {

    /**
     * A PublishSubject delivers only to current subscribers, so events sent before anyone
     * subscribes are lost; subscribeForCmpStatusChanges makes up for this by prepending
     * INITIALIZED.
     */
    private var cmpUpdatesStream: PublishSubject<CmpModuleStatus> = PublishSubject.create()

    /**
     * Runs during construction, before the init block, because initializers run in declaration
     * order; cmpUpdatesStream is declared first so it already exists when this relays an event.
     */
    private val storageDisposable =
        storage.subscribeForPrenlyCmpStorageUpdates()
            .subscribe({

                when (it) {
                    PrenlyConsentStorageChange.ConsentsModified -> {
                        cmpUpdatesStream.onNext(CmpModuleStatus.CONSENTS_CHANGED)
                    }

                    PrenlyConsentStorageChange.ConsentsStorageCleared -> {
                        cmpUpdatesStream.onNext(CmpModuleStatus.INVALIDATED)
                    }
                }
            }, {
                // After an error the subscription ends, so later storage changes no longer reach
                // cmpUpdatesStream.
                Timber.e(it)
            })

    /**
     * Clearing here emits ConsentsStorageCleared, which is relayed as INVALIDATED; at this point
     * no caller can have subscribed to cmpUpdatesStream yet.
     */
    init {
        if (isCurrentConsentDataInvalid()) {
            storage.clearConsentData()
        }
    }

    override fun displayCmpIntroDialog(activity: FragmentActivity) {
        val dialog = activity.supportFragmentManager.findFragmentByTag(PrenlyCmpIntroDialog.TAG)

        // A dialog that is still being removed does not count, so a new one may be shown while the
        // old one closes.
        if (dialog != null && !dialog.isRemoving) {
            return
        }

        PrenlyCmpIntroDialog.newInstance(globalConfig)
            .showNow(activity)
    }

    override fun displayCmpSettingsDialog(activity: FragmentActivity) {
        val prenlyCmpSettingsDialog = activity.supportFragmentManager.findFragmentByTag(PrenlyCmpSettingsDialog.TAG)
        if (prenlyCmpSettingsDialog != null && prenlyCmpSettingsDialog.isVisible) {
            return
        }

        val consents = storage.readConsents()

        // Example: stored {A: true} gives A approved; a mandatory purpose is approved even with no
        // entry; an id that byId cannot resolve is never approved.
        val adjustedPurposes = globalConfig.config.texts.purposes.map {
            val purpose = Cmp.Purpose.byId(it.id)

            it.copy(
                approved = purpose != null && hasConsentForPurpose(purpose, consents)
            )
        }

        // The nested copies leave globalConfig untouched, so later calls start again from the
        // unmodified config.
        val modifiedGlobalConfig = globalConfig.copy(
            config = globalConfig.config.copy(
                texts = globalConfig.config.texts.copy(
                    purposes = adjustedPurposes
                )
            )
        )

        PrenlyCmpSettingsDialog.newInstance(modifiedGlobalConfig)
            .show(activity)
    }

    /**
     * True on first use too: no stored hash reads as "no_data" and no timestamp reads as 0.
     */
    override fun shouldDisplayConsentIntroDialog() = isCurrentConsentDataInvalid()

    override fun subscribeForCmpStatusChanges(): Observable<CmpModuleStatus> {
        // Each subscriber gets INITIALIZED first and then only the live changes made after it
        // subscribed.
        return Observable.concat(
            Observable.just(CmpModuleStatus.INITIALIZED),
            cmpUpdatesStream.hide()
        )
    }

    override fun <C : Cmp?> matchesConfiguration(config: C): Boolean {
        // A null or non-Prenly config gives false; the factory relies on this to decide whether to
        // reuse the module.
        return config is PrenlyCmp && globalConfig.versionHash == config.versionHash
    }

    /**
     * Same decision as hasConsentFor, but it also reports the failing ids, e.g. purposes [X, Y]
     * with only X consented gives false and "purposes not consented: [<Y id>]".
     */
    override fun debugConsentFor(feature: Cmp.Feature, purposes: List<Cmp.Purpose>): ConsentDebugResult {
        if (purposes.isEmpty()) {
            return ConsentDebugResult(false, "no purpose mapped to feature")
        }

        val consents = storage.readConsents()

        val nonConsentedPurposes = purposes.mapNotNull {
            if (hasConsentForPurpose(it, consents)) {
                null
            } else {
                it.id
            }
        }

        val infoMessage = if (nonConsentedPurposes.isEmpty()) {
            "all purposes consented"
        } else {
            nonConsentedPurposes.joinToString(",", "purposes not consented: [", "]")
        }

        return ConsentDebugResult(nonConsentedPurposes.isEmpty(), infoMessage)
    }

    override fun getConsentReport(): ConsentManagementReport {
        val consents = storage.readConsents()

        // Every known purpose gets its effective consent, so mandatory ones read true even when
        // absent from the raw consents passed alongside.
        return ConsentManagementReport(
            "prenly-cmp",
            Cmp.Purpose.entries.associateBy({ it.id }, { hasConsentForPurpose(it, consents) }),
            null,
            consents,
            null
        )
    }

    override fun hasConsentFor(feature: Cmp.Feature, purposes: List<Cmp.Purpose>): Boolean {
        // An empty purpose list is refused rather than vacuously allowed, because all() on an
        // empty list would return true.
        if (purposes.isEmpty()) {
            return false
        }

        val consents = storage.readConsents()

        return purposes.all { hasConsentForPurpose(it, consents) }
    }

    private fun hasConsentForPurpose(purpose: Cmp.Purpose, consents: Map<Cmp.Purpose, Boolean>): Boolean {
        if (purpose.mandatory) {
            return true
        }

        // A purpose missing from storage is treated as not consented.
        return consents[purpose] ?: false
    }

    private fun expirationDatePassed(): Boolean {
        val consentsSavedTimestamp = storage.getConsentsSavedTimestamp()

        if (consentsSavedTimestamp == 0L) {
            return true // storage is empty or being cleared
        }

        // Example: consentExpiresIn = 31536000 and fullyRejectedConsentExpiresIn = 86400; after a
        // reject-all save at T the consent expires at T + 1 day, after any other save at T + 365
        // days. A zero reject window falls back to the normal one.
        val consentExpiration = globalConfig.config
            .let { config ->
                val fullyRejectedExpiresIn = config.fullyRejectedConsentExpiresIn

                if (fullyRejectedExpiresIn == 0 || storage.getRejectAllTimestamp() == 0L) {
                    config.consentExpiresIn
                } else {
                    fullyRejectedExpiresIn
                }
            }

        // The stored value comes from System.currentTimeMillis, matching the epoch-millisecond
        // DateTime constructor; the expiry values are added as seconds.
        val consentExpirationDate = DateTime(consentsSavedTimestamp)
            .plusSeconds(consentExpiration)

        return DateTime.now().isAfter(consentExpirationDate)
    }

    private fun isCurrentConsentDataInvalid(): Boolean {
        return wasVersionHashChanged() || expirationDatePassed()
    }

    private fun wasVersionHashChanged(): Boolean {
        // With nothing stored this is "no_data", so it differs from any real config hash.
        val lastDisplayedVersionHash = storage.lastDisplayedVersionHash()

        if (lastDisplayedVersionHash != globalConfig.versionHash) {
            return true
        }

        return false
    }

    fun release() {
        // Only the storage subscription ends; cmpUpdatesStream is not completed, so existing
        // subscribers simply stop receiving events.
        storageDisposable.dispose()
    }
}
