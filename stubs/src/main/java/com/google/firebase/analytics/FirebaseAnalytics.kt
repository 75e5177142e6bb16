// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which the package
// registry does not serve: only the members the app calls. While collection is enabled each event
// is written to the log (tag "FA") instead of being sent to Google.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    private var collectionEnabled = true

    fun logEvent(name: String, params: Bundle?) {
        if (collectionEnabled) Log.i("FA", "Logging event: name=$name, params=${params?.keySet()?.associateWith { params.get(it) }}")
    }

    /**
     * In memory only here; Firebase keeps this setting across app restarts.
     */
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context) = instance
    }
}
