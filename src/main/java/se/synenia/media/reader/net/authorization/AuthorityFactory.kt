/*
 * Keeps one current BaseAuthority for the app, chosen from the auth module in the configuration.
 * Spid asks AuthModuleFactory for a custom authority and falls back to NoAuthority, and a null
 * module also gives NoAuthority. The authority is replaced on every emission of the
 * configuration's auth module observable. getAuthority builds one from the repository's auth
 * module if no emission has set it yet.
 */
package se.synenia.media.reader.net.authorization

import se.synenia.media.reader.AuthModuleFactory
import se.synenia.media.reader.base.generic.extension.nanoDurationMillis
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.prenly.domain.model.Auth
import se.synenia.prenly.domain.model.NoAuthModule
import se.synenia.prenly.domain.model.OAuth2AuthorizationCode
import se.synenia.prenly.domain.model.Spid
import se.synenia.prenly.domain.model.UserPass

import io.reactivex.rxjava3.schedulers.Schedulers
import unnamed.Logger as LogTree

object AuthorityFactory {
    private lateinit var authority: BaseAuthority
    private val configurationRepository = ConfigurationRepositoryFactory.getRepo()

    /**
     * Subscribes once, when the object is first used, on the io scheduler, so
     * updateAuthorityFromConfig can run on a background thread.
     */
    init {
        configurationRepository.observableAuthModule
                .subscribeOn(Schedulers.io())
                .subscribe { updateAuthorityFromConfig(it) }
    }

    @JvmStatic
    fun getAuthority(): BaseAuthority {
        // Covers calls that arrive before the observable has emitted, so getAuthority never
        // returns an uninitialized authority.
        if (!::authority.isInitialized) {
            val startTime = System.nanoTime()
            val initialConfig = RepositoryFactory.obtainRepo().getAuthModule()
            startTime.nanoDurationMillis()
            LogTree.debug()
            updateAuthorityFromConfig(initialConfig)
        }

        return authority
    }

    @JvmStatic
    fun updateAuthorityFromConfig(auth: Auth?) {
        authority = when (auth) {
            is UserPass -> PrenlyAuthority(auth)
            is OAuth2AuthorizationCode -> OAuthAuthority(auth)
            is Spid -> AuthModuleFactory.getCustomAuthority(auth) ?: NoAuthority()
            is NoAuthModule -> NoAuthority()
            null -> NoAuthority()
        }
    }
}
