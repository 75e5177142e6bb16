package se.synenia.media.reader.net.authorization

import android.content.Intent

/** The authority when the app configuration offers no login: every attempt is unsupported. */
class NoAuthority : BaseAuthority(null) {

    override fun loginInternal() {
        loginFailure(FailureReason.UNSUPPORTED)
    }

    override fun logoutInternal() {
        logoutFailure(FailureReason.UNSUPPORTED)
    }

    /**
     * Redirect codes are refused too, since no login could have sent one.
     */
    override fun handleLoginCodeFromRedirect(authCode: String, stateValue: String?) {
        loginFailure(FailureReason.UNSUPPORTED)
    }

    /**
     * No login screen is ever started, so there is no result to handle.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
