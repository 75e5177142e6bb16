package se.synenia.media.reader.reporting

import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Reports caught errors to Firebase Crashlytics. */
object Crashlytics {
    /**
     * Records the throwable as a non-fatal report, with its stack trace.
     */
    @JvmStatic
    fun recordException(e: Throwable) = FirebaseCrashlytics.getInstance().recordException(e)

    /** Adds a line to the log sent with the next crash report. */
    @JvmStatic
    fun log(message: String) = FirebaseCrashlytics.getInstance().log(message)
}
