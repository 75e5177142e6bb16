/*
 * Adapts UserManager and the authority from AuthorityFactory to UserManagerProvider. Authority
 * callbacks become a Boolean for onDone.
 */
package se.synenia.media.reader.account.service

import io.reactivex.rxjava3.core.Observable
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.net.authorization.BaseAuthority
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.RepositoryFactory
import unnamed.UserManagerProvider

/** The login as UserManager keeps it, changed through the configured authority. */
class PrenlyUserManagerProvider : UserManagerProvider {
    override fun isLoggedIn(): Boolean = UserManager.isLoggedIn()

    /**
     * Emits the current state at once, then each change from the repository's user info. A value
     * equal to the previous one is dropped.
     */
    override fun loginState(): Observable<Boolean> =
        RepositoryFactory.obtainRepo().observeUserInfo().map { it.isLoggedIn }.startWithItem(isLoggedIn()).distinctUntilChanged()

    /**
     * The authority is looked up on each call, so a changed configuration takes effect at the next
     * login.
     */
    override fun login(onDone: (Boolean) -> Unit) = AuthorityFactory.getAuthority().login(callback(onDone))

    override fun logout(onDone: (Boolean) -> Unit) = AuthorityFactory.getAuthority().logout(callback(onDone))

    private fun callback(onDone: (Boolean) -> Unit) = object : BaseAuthority.Callback {
        override fun success() = onDone(true)

        override fun failure(reason: BaseAuthority.FailureReason) = onDone(false)
    }
}
