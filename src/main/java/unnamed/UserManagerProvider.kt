package unnamed

import io.reactivex.rxjava3.core.Observable

/** The user's login for web pages in the app: the state, and logging in or out on a page's request. */
interface UserManagerProvider {
    /**
     * The state at this moment; loginState gives its changes.
     */
    fun isLoggedIn(): Boolean

    /** Whether the user is logged in, now and at each change. */
    fun loginState(): Observable<Boolean>

    /** Starts the app's login; onDone is told whether it succeeded. */
    fun login(onDone: (Boolean) -> Unit)

    /**
     * onDone is told whether the logout succeeded.
     */
    fun logout(onDone: (Boolean) -> Unit)
}
