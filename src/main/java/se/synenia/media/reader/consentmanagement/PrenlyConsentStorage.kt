/*
 * Persists Prenly consent choices in a private SharedPreferences file and announces writes and
 * wipes on an Rx stream. The three save methods turn config purposes into a purpose-to-boolean map
 * by different rules and all funnel into saveDomainConsents. That method writes the consents JSON,
 * version hash, save time and accept/reject-all markers together, on the io scheduler, and only
 * once the returned Completable is subscribed. Reads go straight to preferences, with 0 or
 * placeholder defaults that the module treats as no data. Only one instance per process is handed
 * out by instance().
 */
package se.synenia.media.reader.consentmanagement

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.EnumMap

private const val PRENLY_CMP_CONSENTS = "prenlycmp_consents"
private const val PRENLY_CMP_VERSION_HASH = "prenlycmp_versionHash"
private const val PRENLY_CMP_CONSENT_TIMESTAMP = "prenlycmp_consentTimestamp"
private const val PRENLY_CMP_ACCEPT_ALL_TIMESTAMP = "prenlycmp_acceptAllTimestamp"
private const val PRENLY_CMP_REJECT_ALL_TIMESTAMP = "prenlycmp_rejectAllTimestamp"

internal class PrenlyConsentStorage private constructor(
    val application: Context
) {
    /**
     * onNext is called on an io thread from saves and on the caller's thread from
     * clearConsentData, so subscribers receive events on those threads.
     */
    private var cmpStorageUpdatesStream: PublishSubject<PrenlyConsentStorageChange> = PublishSubject.create()

    private fun isApproved(purposes: PrenlyCmp.Config.PrenlyPurposes) = purposes.approved
    /**
     * Ignores its argument, so every purpose resolved by id is stored as true.
     */
    private fun acceptsAll(purposes: PrenlyCmp.Config.PrenlyPurposes) = true
    /**
     * For reject-all, only purposes the config marks as not changeable stay true.
     */
    private fun isNotChangeable(purposes: PrenlyCmp.Config.PrenlyPurposes) = !purposes.changeable

    private val sharedPreferences = application.getSharedPreferences("${application.packageName}_PrenlyCMP", Context.MODE_PRIVATE)

    private fun saveDomainConsents(prenlyCmp: PrenlyCmp, consents: Map<Cmp.Purpose, Boolean>): Completable {
        // fromAction is lazy: nothing is written unless the caller subscribes.
        return Completable.fromAction {
            val updatedConsents = Json.encodeToString(consents)
            val timestamp = System.currentTimeMillis()

            // Example: {A: true, B: true} counts as accept-all; {M (mandatory): true, A: false}
            // counts as reject-all. An empty map satisfies both checks, and accept-all wins
            // because it is tested first.
            val (acceptAllTimestamp, rejectAllTimestamp) = when {
                didUserAcceptedAll(consents) -> {
                    timestamp to 0L
                }

                didUserRejectAll(consents) -> {
                    0L to timestamp
                }

                else -> 0L to 0L
            }

            // apply() updates memory at once and writes to disk later, so the notification below
            // already sees the new values.
            sharedPreferences.edit()
                .putString(PRENLY_CMP_CONSENTS, updatedConsents)
                .putString(PRENLY_CMP_VERSION_HASH, prenlyCmp.versionHash)
                .putLong(PRENLY_CMP_CONSENT_TIMESTAMP, timestamp)
                .putLong(PRENLY_CMP_ACCEPT_ALL_TIMESTAMP, acceptAllTimestamp)
                .putLong(PRENLY_CMP_REJECT_ALL_TIMESTAMP, rejectAllTimestamp)
                .apply()

            cmpStorageUpdatesStream.onNext(PrenlyConsentStorageChange.ConsentsModified)
        }.subscribeOn(Schedulers.io())
    }

    fun saveAllAccepted(prenlyCmp: PrenlyCmp): Completable {
        return saveDomainConsents(prenlyCmp, prenlyCmp.config.texts.purposes.toMapOfDomainConsents(::acceptsAll))
    }

    fun saveAllRejected(prenlyCmp: PrenlyCmp): Completable {
        return saveDomainConsents(prenlyCmp, prenlyCmp.config.texts.purposes.toMapOfDomainConsents(::isNotChangeable))
    }

    /**
     * Only the purposes passed in are stored, and any purpose left out reads back as not
     * consented.
     */
    fun saveConsents(prenlyCmp: PrenlyCmp, purposes: List<PrenlyCmp.Config.PrenlyPurposes>): Completable {
        return saveDomainConsents(prenlyCmp, purposes.toMapOfDomainConsents(::isApproved))
    }

    fun subscribeForPrenlyCmpStorageUpdates(): Observable<PrenlyConsentStorageChange> {
        return cmpStorageUpdatesStream.hide()
    }

    fun clearConsentData() {
        // Removes every key in this file, including the version hash and timestamps, so the module
        // then sees stale data.
        sharedPreferences.edit()
            .clear()
            .apply()

        cmpStorageUpdatesStream.onNext(PrenlyConsentStorageChange.ConsentsStorageCleared)
    }

    fun getConsentsSavedTimestamp(): Long {
        return sharedPreferences.getLong(PRENLY_CMP_CONSENT_TIMESTAMP, 0)
    }

    fun getRejectAllTimestamp(): Long {
        return sharedPreferences.getLong(PRENLY_CMP_REJECT_ALL_TIMESTAMP, 0)
    }

    fun lastDisplayedVersionHash(): String {
        return sharedPreferences.getString(PRENLY_CMP_VERSION_HASH, null) ?: "no_data"
    }

    fun readConsents(): Map<Cmp.Purpose, Boolean> {
        // A missing key defaults to "{}", which decodes to an empty map; malformed JSON makes
        // decodeFromString throw.
        val storedConsents = sharedPreferences.getString(PRENLY_CMP_CONSENTS, "{}")

        if (storedConsents.isNullOrEmpty()) {
            return emptyMap()
        }

        val consents = Json.decodeFromString<Map<String, Boolean>>(storedConsents)

        // Keys come from encodeToString of the enum-keyed map and are resolved by name here; names
        // that do not resolve are dropped.
        return EnumMap<Cmp.Purpose, Boolean>(Cmp.Purpose::class.java).apply {
            consents.forEach { entry ->
                val purpose = Cmp.Purpose.byName(entry.key)

                if (purpose != null) {
                    put(purpose, entry.value)
                }
            }
        }
    }

    fun List<PrenlyCmp.Config.PrenlyPurposes>.toMapOfDomainConsents(hasConsent: (PrenlyCmp.Config.PrenlyPurposes) -> Boolean): Map<Cmp.Purpose, Boolean> {
        // Purposes whose id byId cannot resolve are skipped, and for duplicate ids toMap keeps the
        // last one.
        return mapNotNull {
            val purpose = Cmp.Purpose.byId(it.id)
            if (purpose != null) {
                purpose to hasConsent(it)
            } else {
                null
            }
        }
            .toMap()
    }

    private fun didUserAcceptedAll(consents: Map<Cmp.Purpose, Boolean>): Boolean {
        return consents.values.all { it }
    }

    private fun didUserRejectAll(consents: Map<Cmp.Purpose, Boolean>): Boolean {
        // Mandatory purposes are ignored, so a reject-all can still hold them as true.
        return consents.filterKeys { !it.mandatory }
            .values
            .none { it }
    }

    // Access point
    companion object {
        private var instance: PrenlyConsentStorage? = null

        /**
         * Checks again inside the lock so two racing callers get the same instance; the first
         * caller's context is kept for the process lifetime.
         */
        fun instance(context: Context) = instance ?: synchronized(this) {
            instance ?: PrenlyConsentStorage(context).also { instance = it }
        }
    }

    /**
     * ConsentsModified is emitted after each save, and ConsentsStorageCleared after a clear.
     */
    sealed class PrenlyConsentStorageChange {
        object ConsentsModified : PrenlyConsentStorageChange()

        object ConsentsStorageCleared : PrenlyConsentStorageChange()
    }
}
