package se.synenia.media.reader.appupdatemanager

import androidx.activity.ComponentActivity
import com.google.android.play.core.install.InstallState
import unnamed.a63
import unnamed.ae7
import unnamed.ai7
import unnamed.do_
import unnamed.ei8
import unnamed.eo
import unnamed.gi8
import unnamed.h73
import unnamed.hf9
import unnamed.j7
import unnamed.ld9
import unnamed.mf1
import unnamed.nh8
import unnamed.p76
import unnamed.q7
import unnamed.qf9
import unnamed.r7
import unnamed.s69
import unnamed.ui8
import unnamed.ww5
import unnamed.xx8
import unnamed.y04
import unnamed.y5
import unnamed.yd7
import unnamed.yk8

class SyneniaUpgradeManager(private val activity: ComponentActivity) :
        AppUpgradeManager {

    // The shared update component is created once and reused afterwards
    private val appUpdateManager: eo = (synchronized(yk8::class.java) {
        // The check runs under a lock on the class, so concurrent first calls build the component
        // only once.
        if (yk8.a == null) {
            val componentBuilder = gi8(null as ei8?)
            // The application context is preferred so the shared component does not hold on to
            // this activity.
            componentBuilder.b = y5(activity.applicationContext ?: activity, 16, 0)
            yk8.a = componentBuilder.v()
        }
        yk8.a
    }.g as ui8).b() as eo
    private val activityResultLauncher: r7
    private val installStateUpdatedListener: a63

    init {
        // Registration happens in the constructor because result launchers must be registered
        // before the activity is started.
        activityResultLauncher = activity.registerForActivityResult(q7()) { result -> onUpdateResult(result) }
        installStateUpdatedListener = a63 { installState -> onInstallStateUpdated(this, installState) }
    }

    private fun launchUpdateAppFlow() {
        val updateManager = appUpdateManager as xx8
        val packageName = updateManager.c.packageName
        val updateService = updateManager.a
        val serviceConnection = updateService.a
        // With no service connection the task fails at once with error -9 instead of posting a
        // request.
        val appUpdateInfoTask = if (serviceConnection == null) {
            ld9.e.i("onError(%d)", -9)
            ww5.X(p76(-9, 1))
        } else {
            ld9.e.k("requestUpdateInfo(%s)", packageName)
            val completionSource = yd7()
            val request = s69(updateService, completionSource, packageName, completionSource)
            // The request is posted to the connection's handler and the returned task completes
            // when the completion source is set.
            serviceConnection.a().post(s69(serviceConnection, completionSource, completionSource, request, 2))
            completionSource.a
        }
        appUpdateInfoTask.b(ae7.a) { info -> handleAppUpdateInfo(this, info as do_) }
    }

    inner class AppUpdaterFinalizer : mf1 {
        override fun onCreate(owner: y04) {}

        /**
         * The listener is registered before the check so install progress reported by the check is
         * not missed.
         */
        override fun onStart(owner: y04) {
            val updateManager = appUpdateManager as xx8
            synchronized(updateManager) {
                updateManager.b.a(installStateUpdatedListener)
            }
            launchUpdateAppFlow()
        }

        override fun onResume(owner: y04) {}
        override fun onPause(owner: y04) {}
        /**
         * Unregistering on stop matches the registration in onStart, so the listener is never
         * added twice across restarts.
         */
        override fun onStop(owner: y04) {
            val updateManager = appUpdateManager as xx8
            synchronized(updateManager) {
                updateManager.b.c(installStateUpdatedListener)
            }
        }

        override fun onDestroy(owner: y04) {}

    }

    override fun registerAppUpdater() {
        activity.lifecycle.addObserver(AppUpdaterFinalizer())
    }

    /**
     * The flag lives in the companion, so the prompt is shown at most once per process, not once
     * per activity.
     */
    companion object AppUpgradeData {
        var hasAskedForUpgrade = false

        // Options used both for the availability check and for starting the update flow
        private fun updateOptions(): qf9 {
            val optionsBuilder = hf9()
            optionsBuilder.a = 0
            val flags = (optionsBuilder.c.toInt() or 1).toByte()
            optionsBuilder.b = false
            optionsBuilder.c = (flags.toInt() or 2).toByte()
            return optionsBuilder.a()
        }

        private fun handleAppUpdateInfo(manager: SyneniaUpgradeManager, appUpdateInfo: do_) {
            // Status 11 means the update is already downloaded, so the install is completed
            // instead of asking again.
            if (appUpdateInfo.b == 11) {
                (manager.appUpdateManager as xx8).a()

            } else if (!hasAskedForUpgrade &&
                    appUpdateInfo.a == 2 &&
                    appUpdateInfo.a(updateOptions()) != null) {

                val minDays = appUpdateInfo.c
                // A missing staleness value counts as old enough; otherwise the prompt waits until
                // the value reaches 7.
                if (minDays == null || minDays >= 7) {
                    try {
                        // The flag is set before launching, so a failed launch is still not
                        // retried in this process.
                        hasAskedForUpgrade = true
                        val launcher = manager.activityResultLauncher
                        val options = updateOptions()
                        // Marking the info as used keeps the same info object from starting the
                        // flow twice.
                        if (launcher != null && appUpdateInfo.a(options) != null && !appUpdateInfo.j) {
                            appUpdateInfo.j = true
                            launcher.a(h73(appUpdateInfo.a(options).intentSender).b())
                        }
                    } catch (e: Exception) {
                        ai7.f()
                    }
                }
            }
        }

        private fun onUpdateResult(result: j7) {
            // Results -1 and 0 are reported the same way, and 1 separately; any other code goes to
            // the fallback.
            when (result.a) {
                -1, 0 -> ai7.b()
                1 -> ai7.e()
                else -> ai7.i()
            }
        }

        private fun onInstallStateUpdated(manager: SyneniaUpgradeManager, installState: InstallState) {
            // Once the download completes the install is triggered right away, without waiting for
            // the next start.
            if ((installState as nh8).a == 11) {
                (manager.appUpdateManager as xx8).a()
            }
        }
    }
}
