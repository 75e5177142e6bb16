package se.synenia.media.reader.activity

import se.synenia.media.reader.StandInBackend

/**
 * The manifest's Application as Robolectric starts it in tests (it takes "Test" + the class name in
 * its package): before Firebase starts, the JVM gets the uncaught-exception handler that Android
 * always has (without one Crashlytics ends the JVM), and the app's process name is its package's, as
 * Android's package manager gives it (WorkManager runs work only in that process). Each test's app
 * starts in what is a new process to it: the static stores and WorkManager that an earlier test's app
 * left are gone. BareApplication builds on it.
 */
open class TestSyneniaReaderApplication : SyneniaReaderApplication() {
    override fun onCreate() {
        // Set only when none exists, so a handler already installed is kept.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        applicationInfo.processName = packageName
        // The statics are cleared before super.onCreate, so the app's start sees none of an
        // earlier test's state.
        StandInBackend().resetStatics()
        super.onCreate()
    }
}
