package se.synenia.media.reader.reporting

import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Reports caught errors to Firebase Crashlytics. */
object Crashlytics {
    @JvmStatic
    fun recordException(e: Throwable) = FirebaseCrashlytics.getInstance().recordException(e)
}
