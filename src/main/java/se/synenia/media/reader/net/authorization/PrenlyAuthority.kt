package se.synenia.media.reader.net.authorization

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.dialog.AuthorizationHostActivity
import se.synenia.media.reader.dialog.LoginModalDialog
import se.synenia.prenly.domain.model.UserPass

/** Username and password login through the app's own login dialog, against the backend. */
class PrenlyAuthority(auth: UserPass) : BaseAuthority(auth) {

    override fun loginInternal() {
        // Without a current activity to host the dialog, the login fails at once and no reason is
        // passed.
        val activity = SyneniaReaderApplication.getCurrentActivity() as? FragmentActivity
        if (activity == null) {
            loginFailure()
            return
        }
        (activity as? AuthorizationHostActivity)?.setDialogIsOpen(true)
        LoginModalDialog.newInstance(object : Callback {
            override fun success() = loginSuccess()
            override fun failure(reason: FailureReason) {
                loginFailure(reason)
            }
        }).show(activity)
    }

    /** There is no outside logout page: the backend session is ended at once. */
    override fun logoutInternal() = logoutSuccess()

    /**
     * Login runs in the dialog, so a redirect code is refused.
     */
    override fun handleLoginCodeFromRedirect(authCode: String, stateValue: String?) {
        loginFailure(FailureReason.UNSUPPORTED)
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
