package se.synenia.prenlyapi.api

import unnamed.ClientConfiguration

/**
 * What the API clients need: the client configuration (read on every request, so a new user token
 * is sent at once), plus the context-token host when context tokens are on (null: off).
 */
interface PrenlyApiConfiguration : ClientConfiguration {
    /**
     * A val, but an implementation's getter may return a different value per call.
     */
    val contextTokenInfo: ContextTokenInfo?
}
