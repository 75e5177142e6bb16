/*
 * Shared login and logout flow for each authority type. login and logout run the subclass's
 * loginInternal or logoutInternal only when the auth config is enabled and shows login; otherwise
 * they fail at once with UNSUPPORTED. Subclasses report outcomes through loginSuccess,
 * loginFailure, logoutSuccess and logoutFailure. These hand the outcome to the callback stored by
 * the latest login or logout call and clear it. Success also notifies UserManager.
 */
package se.synenia.media.reader.net.authorization

import android.content.Intent

import java.util.concurrent.atomic.AtomicReference

import se.synenia.media.reader.usermanager.UserManager
import se.synenia.prenly.domain.model.Auth

import unnamed.Logger as LogTree

abstract class BaseAuthority(private val config: Auth?) {
    val userManager: UserManager = UserManager

    interface Callback {
        fun success()

        fun failure(reason: FailureReason)
    }

    enum class FailureReason {
        CANCELED,
        UNSUPPORTED,
        ERROR,
    }

    /**
     * Each holds at most one pending callback: a new login(callback) replaces one that has not
     * fired yet, and the dispatchers clear it, so it fires at most once.
     */
    private val loginCallback: AtomicReference<Callback?> = AtomicReference(null)
    private val logoutCallback: AtomicReference<Callback?> = AtomicReference(null)

    abstract fun handleLoginCodeFromRedirect(authCode: String, stateValue: String?)

    fun handleLogoutSuccessFromRedirect() {
        logoutSuccess()
    }

    fun login(callback: Callback) = loginCallback.set(callback).also { login() }
    fun login() {
        if (hasLogin()) {
            loginInternal()
        } else {
            loginFailure(FailureReason.UNSUPPORTED)
        }
    }

    fun login(onOk: Runnable) {
        login(object : Callback {
            override fun success() = onOk.run()
            override fun failure(reason: FailureReason) {
                reason.toString()
                LogTree.info()
            }
        })
    }

    fun logout(callback: Callback) = logoutCallback.set(callback).also { logout() }
    fun logout() {
        if (hasLogin()) {
            logoutInternal()
        } else {
            logoutFailure(FailureReason.UNSUPPORTED)
        }
    }

    fun loginSuccess() {
        // Call callbacks first
        dispatchCallbackSuccess(loginCallback)
        userManager.handleLoginSuccess()
    }

    abstract fun onResult(requestCode: Int, resultCode: Int, data: Intent?)

    @JvmOverloads
    fun loginFailure(reason: FailureReason = FailureReason.ERROR) =
        dispatchCallbackFailure(loginCallback, reason)

    /**
     * The remote logout on UserManager runs before the callback, the reverse of the order in
     * loginSuccess.
     */
    fun logoutSuccess() {
        userManager.logoutRemotely(true)
        dispatchCallbackSuccess(logoutCallback)
    }

    @JvmOverloads
    fun logoutFailure(reason: FailureReason = FailureReason.ERROR) =
        dispatchCallbackFailure(logoutCallback, reason)

    /**
     * False when config is null; for example, enabled true with showLogin false also gives false.
     */
    fun hasLogin(): Boolean = config?.run { enabled && showLogin } ?: false

    abstract fun loginInternal()
    abstract fun logoutInternal()

    companion object {
        private fun dispatchCallbackSuccess(callbackHolder: AtomicReference<Callback?>) {
            val callback = callbackHolder.getAndSet(null)
            callback?.success()
        }

        private fun dispatchCallbackFailure(
            callbackHolder: AtomicReference<Callback?>,
            reason: FailureReason,
        ) {
            val callback = callbackHolder.getAndSet(null)
            callback?.failure(reason)
        }
    }
}
