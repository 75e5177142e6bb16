package se.synenia.media.reader.activity

import android.content.ComponentName
import org.robolectric.Shadows.shadowOf

/**
 * The manifest's Application as Robolectric starts it in tests (it takes "Test" + the class name in
 * its package): before Firebase starts, its sessions service is made unbindable (the host answers a
 * bind with a null binder that a Firebase thread later fails on) and the JVM gets the uncaught-exception
 * handler that Android always has (without one Crashlytics ends the JVM).
 */
class TestSyneniaReaderApplication : SyneniaReaderApplication() {
    override fun onCreate() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        shadowOf(this).declareComponentUnbindable(ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService"))
        super.onCreate()
    }
}
