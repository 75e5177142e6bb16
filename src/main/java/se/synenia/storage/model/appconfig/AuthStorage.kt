package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The configured login module. type is "no_auth", "user_pass", "oauth2_authorization_code" or
 * "spid"; config is read for OAuth 2 only.
 */
@Serializable
data class AuthStorage(
    val type: String = "no_auth",
    val enabled: Boolean = false,
    @SerialName("show_login")
    val showLogin: Boolean = false,
    val config: Config? = null,
) {
    /**
     * oauth2 has no default, so a config block without it fails to decode.
     */
    @Serializable
    data class Config(
        val oauth2: Oauth2,
        @SerialName("external_logout_url")
        val externalLogoutUrl: String? = null,
    )

    /**
     * clientId and authorizationEndpoint have no defaults and must be present; scope may be left
     * out.
     */
    @Serializable
    data class Oauth2(
        @SerialName("client_id")
        val clientId: String,
        @SerialName("authorization_endpoint")
        val authorizationEndpoint: String,
        val scope: String? = null,
    )
}
