package se.synenia.prenly.domain.model

/** Login with the OAuth 2 authorization-code flow; without config no login URI can be built. */
class OAuth2AuthorizationCode(
    enabled: Boolean,
    showLogin: Boolean,
    val config: Config?,
) : Auth(enabled, showLogin) {

    /** externalLogoutUrl is a template; null means there is no external logout page. */
    data class Config(
        val oauth2: Oauth2,
        val externalLogoutUrl: String?,
    )

    /** authorizationEndpoint is a template filled with client id, redirect URI, scope and state. */
    data class Oauth2(
        val clientId: String,
        val authorizationEndpoint: String,
        val scope: String?,
    )
}
