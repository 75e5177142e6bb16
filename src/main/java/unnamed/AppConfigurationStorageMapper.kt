package unnamed

import se.synenia.prenly.domain.model.AppConfig
import se.synenia.prenly.domain.model.Auth
import se.synenia.prenly.domain.model.InAppProduct
import se.synenia.prenly.domain.model.NoAuthModule
import se.synenia.prenly.domain.model.OAuth2AuthorizationCode
import se.synenia.prenly.domain.model.Spid
import se.synenia.prenly.domain.model.UserPass
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import se.synenia.storage.model.appconfig.AuthStorage

/** The app configuration as the screens read it, from the stored one. */
fun AppConfigurationStorage.toAppConfig(): AppConfig = AppConfig(
    auth?.toAuth(),
    inAppProducts.map { InAppProduct(it.productName, it.purchaseType, it.titleIds, it.active) },
    loginModuleExternal,
    AppConfig.CollectiveWorkMode.entries.firstOrNull { it.name.equals(collectiveWorkMode, ignoreCase = true) },
)

private fun AuthStorage.toAuth(): Auth = when (type) {
    "user_pass" -> UserPass(enabled, showLogin)
    "spid" -> Spid(enabled, showLogin)
    "oauth2_authorization_code" -> OAuth2AuthorizationCode(enabled, showLogin, config?.let {
        OAuth2AuthorizationCode.Config(
            OAuth2AuthorizationCode.Oauth2(it.oauth2.clientId, it.oauth2.authorizationEndpoint, it.oauth2.scope),
            it.externalLogoutUrl
        )
    })
    else -> NoAuthModule(enabled, showLogin)
}
