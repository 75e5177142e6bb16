/*
 * Manages the signed-in session, whose state lives in Preferences: a non-empty stored token is
 * what counts as logged in. Logging out resets the stored token, user, global event data and
 * user-check date. Only when a session existed does it also mark configuration stale, refresh
 * token-dependent data, clear web cookies and optionally post a token-updated event. Login runs a
 * background authentication job. handleLoginSuccess then queues a request that clears context
 * token data, marks configuration stale, reloads titles and fetches user info.
 */
package se.synenia.media.reader.usermanager

import android.webkit.CookieManager
import org.joda.time.LocalDate
import se.synenia.media.reader.event.UserTokenUpdatedEvent
import se.synenia.media.reader.job.AuthenticateUserJob
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler
import se.synenia.media.reader.thread.Dispatch
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.media.reader.utils.OneArgFunction
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.media.reader.web.flushAsync
import se.synenia.media.reader.web.removeAllCookiesSafely
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.User
import unnamed.ConfigurationRepository
import unnamed.EmptyGlobalEventData

object UserManager {

    private val configurationRepository: ConfigurationRepository = ConfigurationRepositoryFactory.getRepo()
    private val titleManager: TitleManager = TitleManagerImpl.getInstance()

    fun logoutLocally(sendTokenUpdatedEvent: Boolean) {
        // Read before the token is cleared, because isLoggedIn checks the token and would be false
        // from the next line on.
        val wasLoggedIn = isLoggedIn()
        Preferences.setPrenlyToken("")
        Preferences.setUser(User())
        Preferences.setGlobalEventData(EmptyGlobalEventData.INSTANCE)
        Preferences.setUserCheckDate(LocalDate.now().minusYears(1))
        // Runs after the reset, so the user getter passes the empty User just stored.
        RepositoryFactory.obtainRepo().notifyUserInfoChanged(user, false)
        if (wasLoggedIn) {
            configurationRepository.configurationCache.setConfigurationCacheAsStale()
            handleUserTokenChanged()
            // The flush runs in the callback, so it only starts once cookie removal has finished.
            CookieManager.getInstance().removeAllCookiesSafely {
                CookieManager.getInstance().flushAsync()
            }
            if (sendTokenUpdatedEvent) {
                // An empty token in the event signals that the session ended.
                EventBus.getDefault().post(UserTokenUpdatedEvent(""))
            }
        }
    }

    fun logoutRemotely(sendEvent: Boolean) {
        if (isLoggedIn()) {
            // Blocks on the server logout; each result it delivers, or a failure, clears the local session.
            RepositoryFactory.obtainRepo()
                .logout()
                .blockingSubscribe({ logoutLocally(sendEvent) }, { logoutLocally(sendEvent) })
        } else {
            // With no session there is no server call, but the local reset still clears any
            // leftover state.
            logoutLocally(sendEvent)
        }
    }

    /**
     * Not cached: each read goes to Preferences, so it reflects a logout at once.
     */
    val user: User
        get() = Preferences.getUser()

    fun handleLoginSuccess() {
        handleUserTokenChanged()
        Preferences.setShowTransferFavorites(true)
    }

    fun handleUserTokenChanged() {
        // Posted rather than run inline. Context token data is cleared before user info is
        // requested again.
        ApiRequestHandler.postRequest {
            val repo = RepositoryFactory.obtainRepo()
            repo.clearContextTokenData()
            configurationRepository.configurationCache.setConfigurationCacheAsStale()
            // Results and errors are discarded, so a failed title load does not stop the user info
            // request.
            titleManager.loadTitles().subscribe({ }, { })
            repo.blockingRequestUserInfo()
        }
    }

    fun isLoggedIn(): Boolean {
        // Only the token's presence is checked, not whether the server still accepts it.
        return Preferences.getPrenlyToken().isNotEmpty()
    }

    fun startLoginFlow(
        username: String?,
        password: String?,
        askPolite: Boolean,
        invalidLoginListener: OneArgFunction<HttpError>?
    ) {
        // Returns at once; the listener is passed to the job, which runs in the background.
        Dispatch.async.bg(
            AuthenticateUserJob(
                username,
                password,
                askPolite,
                invalidLoginListener
            )
        )
    }
}
