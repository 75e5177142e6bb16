// Stand-in for the Didomi consent SDK, which no package registry serves: only the members the app
// calls. It reads the notice (its purpose and vendor ids) from the app asset named by
// DidomiInitializeParameters.localConfigurationPath, keeps the user's consent per purpose and vendor
// in SharedPreferences, shows a plain notice and preferences dialog, and fires the SDK's events.
package io.didomi.sdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.ErrorEvent
import io.didomi.sdk.events.EventListener
import org.json.JSONArray
import org.json.JSONObject

class Didomi private constructor() {
    private var preferences: SharedPreferences? = null
    private var purposeIds = emptyList<String>()
    private var vendorIds = emptyList<String>()
    private val listeners = mutableListOf<EventListener>()
    private val readyCallbacks = mutableListOf<DidomiCallable>()
    private val errorCallbacks = mutableListOf<DidomiCallable>()

    private val isReady: Boolean get() = preferences != null

    val currentUserStatus: CurrentUserStatus
        get() {
            val preferences = checkNotNull(preferences) { "Didomi is not ready" }
            return CurrentUserStatus(
                purposeIds.associateWith { CurrentUserStatus.PurposeStatus(it, preferences.getBoolean(PURPOSE + it, false)) },
                vendorIds.associateWith { CurrentUserStatus.VendorStatus(it, preferences.getBoolean(VENDOR + it, false)) },
                preferences.getString(CONSENT_STRING, "")!!,
            )
        }

    /**
     * Here initialize reads the notice and runs the ready callbacks on the calling thread before
     * it returns, whereas the Didomi SDK starts in the background and calls onReady callbacks
     * later.
     */
    fun initialize(application: Application, parameters: DidomiInitializeParameters) {
        try {
            val notice = application.assets.open(parameters.localConfigurationPath).bufferedReader().use { JSONObject(it.readText()) }
            purposeIds = notice.getJSONArray("purposes").strings()
            vendorIds = notice.getJSONArray("vendors").strings()
            preferences = application.getSharedPreferences("didomi_${parameters.apiKey}", Context.MODE_PRIVATE)
        } catch (e: Exception) {
            errorCallbacks.forEach { it.call() }
            listeners.forEach { it.error(ErrorEvent(e.toString())) }
            return
        }
        readyCallbacks.forEach { it.call() }
        readyCallbacks.clear()
    }

    fun onReady(callback: DidomiCallable) {
        if (isReady) callback.call() else readyCallbacks.add(callback)
    }

    fun onError(callback: DidomiCallable) {
        errorCallbacks.add(callback)
    }

    fun addEventListener(listener: EventListener) {
        listeners.add(listener)
    }

    /** Shows the notice while the user has not chosen yet. */
    fun setupUI(activity: Activity) {
        if (!isReady || preferences!!.contains(CONSENT_STRING)) return
        AlertDialog.Builder(activity)
            .setMessage("We and our partners use data for the purposes you choose.")
            .setPositiveButton("Agree") { _, _ -> save(purposeIds.map { true }, vendorIds.map { true }) }
            .setNegativeButton("Disagree") { _, _ -> save(purposeIds.map { false }, vendorIds.map { false }) }
            .setNeutralButton("Learn more") { _, _ -> showPreferences(activity) }
            .setCancelable(false)
            .show()
    }

    /** One switch per purpose, then one per vendor. */
    fun showPreferences(activity: Activity) {
        if (!isReady) return
        val status = currentUserStatus
        val checked = (purposeIds.map { status.purposes.getValue(it).enabled } + vendorIds.map { status.vendors.getValue(it).enabled }).toBooleanArray()
        AlertDialog.Builder(activity)
            .setMultiChoiceItems((purposeIds + vendorIds).toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton("Save") { _, _ -> save(checked.take(purposeIds.size), checked.drop(purposeIds.size)) }
            .show()
    }

    private fun save(purposes: List<Boolean>, vendors: List<Boolean>) {
        val editor = preferences!!.edit()
        purposeIds.forEachIndexed { i, id -> editor.putBoolean(PURPOSE + id, purposes[i]) }
        vendorIds.forEachIndexed { i, id -> editor.putBoolean(VENDOR + id, vendors[i]) }
        // Not a TCF string: the enabled ids, enough to tell one choice from another.
        val consentString = (purposeIds.filterIndexed { i, _ -> purposes[i] } + vendorIds.filterIndexed { i, _ -> vendors[i] }).joinToString(",")
        editor.putString(CONSENT_STRING, consentString).apply()
        listeners.forEach { it.consentChanged(ConsentChangedEvent()) }
    }

    private fun JSONArray.strings() = List(length()) { getString(it) }

    companion object {
        private const val PURPOSE = "purpose_"
        private const val VENDOR = "vendor_"
        private const val CONSENT_STRING = "consent_string"
        private val instance = Didomi()

        @JvmStatic
        fun getInstance() = instance
    }
}
