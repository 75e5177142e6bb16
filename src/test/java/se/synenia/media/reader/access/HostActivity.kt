/*
 * Gives tests an activity that login and purchase dialogs can call back into. Each
 * AuthorizationHostActivity call is passed to one LoginPurchaseLifecycleManager, which is built
 * with the activity's own result registry and added as a lifecycle observer in onCreate. The
 * activity also keeps the last dialog-open state it was told and makes itself the application's
 * current activity on each resume.
 */
package se.synenia.media.reader.access

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.LoginPurchaseLifecycleManager
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.dialog.AuthorizationHostActivity
import se.synenia.media.reader.net.authorization.BaseAuthority
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Product

/** A screen that hosts login and purchase as the app's screens do, through LoginPurchaseLifecycleManager. */
class HostActivity : AppCompatActivity(), AuthorizationHostActivity {
    /**
     * Created by the field initializer, so it exists before onCreate adds it to the lifecycle. The
     * activity is passed as both of its first two arguments.
     */
    val manager = LoginPurchaseLifecycleManager(this, this, activityResultRegistry)
    /**
     * Holds the last value a dialog reported through setDialogIsOpen.
     */
    var dialogOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that every view inflated afterwards uses the app's theme.
        setTheme(R.style.Theme_PrenlyReader)
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(manager)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so code that asks the application for its current activity finds
        // this host.
        SyneniaReaderApplication.setCurrentActivity(this)
    }

    override fun startOAuthActivity(uri: Uri) = manager.startOAuthActivity(uri)

    override fun startAuthorityActivity(authority: BaseAuthority?, c: Class<out Activity>?, requestCode: Int, extras: Bundle?) =
        manager.startAuthorityActivity(authority, c, requestCode, extras)

    override fun setDialogIsOpen(isOpen: Boolean) {
        dialogOpen = isOpen
    }

    override fun initiatePurchaseFlow(product: Product, offerToken: String?, issueIdentifier: IssueIdentifier) =
        manager.initiatePurchaseFlow(product, offerToken, issueIdentifier)
}
