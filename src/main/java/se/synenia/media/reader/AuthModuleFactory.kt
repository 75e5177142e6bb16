package se.synenia.media.reader

import se.synenia.media.reader.net.authorization.BaseAuthority
import se.synenia.prenly.domain.model.Spid

/**
 * The authority of a flavour's own login module. This build bundles no such module (its sign-in
 * SDK is not part of it), so a custom login configuration offers no login.
 */
object AuthModuleFactory {
    @JvmStatic
    fun getCustomAuthority(auth: Spid): BaseAuthority? = null
}
