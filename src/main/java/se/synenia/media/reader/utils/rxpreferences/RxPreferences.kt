/*
 * Turns preference reads into Observables. A Preference pairs a key with a read function, and each
 * subscription emits the read value, then re-reads it whenever that key changes. The listener is
 * registered per subscription and unregistered on dispose.
 */
package se.synenia.media.reader.utils.rxpreferences

import android.content.SharedPreferences
import io.reactivex.rxjava3.core.Observable

/** SharedPreferences values as streams: the current value, then each new one. */
class RxPreferences(private val preferences: SharedPreferences) {
    /**
     * The read captures defaultValue, so an unset key emits it; for example, getBoolean("x",
     * false) first emits false.
     */
    fun getBoolean(key: String, defaultValue: Boolean) = Preference(key) { preferences.getBoolean(key, defaultValue) }

    inner class Preference<T : Any>(private val key: String, private val read: () -> T) {
        /**
         * Changes to other keys are ignored. The change listener runs on the main thread.
         */
        fun asObservable(): Observable<T> = Observable.create { emitter ->
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
                if (changed == key) emitter.onNext(read())
            }
            // Emitted at once, so each subscriber starts with a value.
            emitter.onNext(read())
            preferences.registerOnSharedPreferenceChangeListener(listener)
            // Disposing the subscription removes the listener.
            emitter.setCancellable { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
        }
    }
}
