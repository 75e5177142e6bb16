/*
 * Tests SyneniaUpgradeManager with Play's FakeAppUpdateManager in place of the store. startWith
 * resets the shared asked flag, creates an activity and configures the fake store. It then
 * registers the updater, and only after that starts the activity and drains the main looper, so
 * the update check runs as the activity starts. The two tests differ only in how many days the
 * installed version has been stale.
 */
package se.synenia.media.reader.appupdatemanager

import android.os.Looper
import androidx.activity.ComponentActivity
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.synenia.media.reader.BareApplication
import org.robolectric.annotation.Config

/** Offering an app update from the store as the start page registers it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class SyneniaUpgradeManagerTest {

    private fun startWith(configure: FakeAppUpdateManager.() -> Unit): FakeAppUpdateManager {
        // The flag lives on the companion, shared by every instance, so it is reset before each
        // registration.
        SyneniaUpgradeManager.hasAskedForUpgrade = false
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val store = FakeAppUpdateManager(controller.get()).apply(configure)
        // Registered after create and before start, the same order the start page follows.
        SyneniaUpgradeManager(controller.get(), store).registerAppUpdater()
        controller.start()
        shadowOf(Looper.getMainLooper()).idle()
        return store
    }

    @Test
    fun `an update a week old is offered, and installed once downloaded`() {
        val store = startWith {
            setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
            setClientVersionStalenessDays(7)
        }
        assertTrue(store.isConfirmationDialogVisible)
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        // The looper is drained so work queued by the finished download runs before the splash
        // screen is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun `an update younger than a week is not offered yet`() {
        val store = startWith {
            setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
            // Six days is one short of the seven at which the first test sees the dialog.
            setClientVersionStalenessDays(6)
        }
        assertFalse(store.isConfirmationDialogVisible)
    }
}
