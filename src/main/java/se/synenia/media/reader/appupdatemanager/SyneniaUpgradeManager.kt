/*
 * Checks Google Play for a flexible in-app update each time the hosting activity starts, and
 * carries it through to install. registerAppUpdater attaches a lifecycle observer. Its onStart
 * registers the install-state listener and queries appUpdateInfo, and its onStop unregisters the
 * listener. The query result goes to the companion's handleAppUpdateInfo. That either completes an
 * update that is already downloaded or starts the update dialog through the launcher registered in
 * init. A download that finishes while the activity is started triggers completeUpdate through the
 * listener. The asked flag lives in the companion, so every instance in the process shares it.
 */
package se.synenia.media.reader.appupdatemanager

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import timber.log.Timber
import com.google.android.play.core.appupdate.AppUpdateManager

class SyneniaUpgradeManager @JvmOverloads constructor(
    private val activity: ComponentActivity,
    // The application context is preferred so the update manager does not hold on to this activity.
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext ?: activity),
) : AppUpgradeManager {

    private val activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>
    private val installStateUpdatedListener: InstallStateUpdatedListener

    init {
        // registerForActivityResult must run before the activity reaches STARTED, so this class
        // has to be built early, for example in onCreate. The launcher is later handed to
        // startUpdateFlowForResult.
        activityResultLauncher = activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result -> onUpdateResult(result) }
        installStateUpdatedListener = InstallStateUpdatedListener { installState -> onInstallStateUpdated(this, installState) }
    }

    private fun launchUpdateAppFlow() {
        // The Task completes asynchronously. Only a successful result is passed on, together with
        // this instance, so the companion can reach its manager and launcher.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info -> handleAppUpdateInfo(this, info) }
    }

    inner class AppUpdaterFinalizer : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            appUpdateManager.registerListener(installStateUpdatedListener)
            launchUpdateAppFlow()
        }

        override fun onStop(owner: LifecycleOwner) {
            appUpdateManager.unregisterListener(installStateUpdatedListener)
        }
    }

    override fun registerAppUpdater() {
        // Each call adds another observer. An observer added after the activity has started still
        // receives onStart, because the lifecycle replays missed events to new observers.
        activity.lifecycle.addObserver(AppUpdaterFinalizer())
    }

    companion object AppUpgradeData {
        /**
         * Set before the flow starts and never reset here, so at most one prompt is shown per
         * process, even if starting the flow throws.
         */
        var hasAskedForUpgrade = false

        // Options used both for the availability check and for starting the update flow
        private fun updateOptions(): AppUpdateOptions =
            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).setAllowAssetPackDeletion(false).build()

        private fun handleAppUpdateInfo(manager: SyneniaUpgradeManager, appUpdateInfo: AppUpdateInfo) {
            // An update that is already downloaded is installed instead of asking again.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                manager.appUpdateManager.completeUpdate()
            } else if (!hasAskedForUpgrade &&
                    appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(updateOptions())) {

                // Null means Play cannot tell how old the installed version is, and it is treated
                // like a stale version. At 3 days the prompt is skipped; at 7 or 10 days it is
                // shown.
                val minDays = appUpdateInfo.clientVersionStalenessDays()
                if (minDays == null || minDays >= 7) {
                    try {
                        hasAskedForUpgrade = true
                        manager.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, manager.activityResultLauncher, updateOptions())
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            }
        }

        private fun onUpdateResult(result: ActivityResult) {
            // Accepted and cancelled are reported the same way, a failed update separately.
            when (result.resultCode) {
                -1, 0 -> Timber.d(result.toString())
                1 -> Timber.e(result.toString())
                else -> Timber.i(result.toString())
            }
        }

        private fun onInstallStateUpdated(manager: SyneniaUpgradeManager, installState: InstallState) {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                // Reached when a flexible download finishes while the listener is registered,
                // between onStart and onStop. completeUpdate then installs the update and restarts
                // the app.
                manager.appUpdateManager.completeUpdate()
            }
        }
    }
}
