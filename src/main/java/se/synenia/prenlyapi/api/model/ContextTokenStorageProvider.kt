package se.synenia.prenlyapi.api.model

/**
 * Keeps the context token and its expiry (epoch ms), with the user token it was fetched for
 * (userToken) next to the signed-in user's current token (prenlyToken).
 */
interface ContextTokenStorageProvider {
    val contextToken: String
    /**
     * Epoch ms, while ContextTokenTO gives seconds: 3600 seconds means now plus 3,600,000 ms.
     */
    val tokenExpirationDate: Long
    val userToken: String
    val prenlyToken: String

    fun saveContextTokenInfo(token: String, expiresAt: Long)

    fun clearCacheTokenInfo()
}
