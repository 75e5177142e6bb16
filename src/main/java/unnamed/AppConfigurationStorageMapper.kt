/*
 * Converts the stored app configuration into the domain models the app reads: the auth module and
 * in-app products, the start page with its tabs, the statistics modules and the title-picker
 * layout. Each is a separate extension function over AppConfigurationStorage with no shared state,
 * so they can be called in any order. String fields are matched to enum names case-insensitively.
 * Values that do not match fall back to null, UNKNOWN, a no-auth module or the list layout instead
 * of failing.
 */
package unnamed

import se.synenia.prenly.domain.configuration.model.StartPageConfiguration
import se.synenia.prenly.domain.model.AppConfig
import se.synenia.prenly.domain.model.Auth
import se.synenia.prenly.domain.model.InAppProduct
import se.synenia.prenly.domain.model.NoAuthModule
import se.synenia.prenly.domain.model.OAuth2AuthorizationCode
import se.synenia.prenly.domain.model.Spid
import se.synenia.prenly.domain.model.StartPageData
import se.synenia.prenly.domain.model.TitlePage
import se.synenia.prenly.domain.model.UserPass
import se.synenia.prenly.domain.model.UserPreferredTitle
import se.synenia.prenly.domain.model.startpage.TabPage
import se.synenia.prenly.domain.reporting.model.Statistics
import se.synenia.storage.model.appconfig.PrenlyticsStatisticsModule
import se.synenia.prenly.domain.reporting.model.PrenlyticsStatisticsModule as Prenlytics
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import se.synenia.storage.model.appconfig.AuthStorage
import se.synenia.storage.model.appconfig.StartPageStorage

/** The app configuration as the screens read it, from the stored one. */
fun AppConfigurationStorage.toAppConfig(): AppConfig = AppConfig(
    auth?.toAuth(),
    inAppProducts.map { InAppProduct(it.productName, it.purchaseType, it.titleIds, it.active) },
    loginModuleExternal,
    AppConfig.CollectiveWorkMode.entries.firstOrNull { it.name.equals(collectiveWorkMode, ignoreCase = true) },
)

/**
 * Picks the auth model by the stored type string; any other type becomes NoAuthModule with the
 * same enabled and showLogin flags.
 */
private fun AuthStorage.toAuth(): Auth = when (type) {
    "user_pass" -> UserPass(enabled, showLogin)
    "spid" -> Spid(enabled, showLogin)
    "oauth2_authorization_code" -> OAuth2AuthorizationCode(enabled, showLogin, config?.let {
        // The OAuth2 config is built only when a stored config exists; otherwise null is passed.
        OAuth2AuthorizationCode.Config(
            OAuth2AuthorizationCode.Oauth2(it.oauth2.clientId, it.oauth2.authorizationEndpoint, it.oauth2.scope),
            it.externalLogoutUrl
        )
    })
    else -> NoAuthModule(enabled, showLogin)
}

/** The start page, its tabs and bar colours, from the stored configuration. */
fun AppConfigurationStorage.toStartPageConfiguration() = StartPageConfiguration.Success(
    startPage.layout?.let { StartPageData(it) },
    TitlePage(titlePage.enabled),
    startPage.tabs.map { it.toTabPage() },
    startPage.topBarColor,
    startPage.topBarTextColor,
    startPage.tabBarBackgroundColor,
    startPage.tabBarSelectedTextColor,
)

/** The statistics modules analytics reports to; those of types the app does not know are left out. */
fun AppConfigurationStorage.toStatistics() = Statistics(
    statistics?.modules.orEmpty().filterIsInstance<PrenlyticsStatisticsModule>().map { module ->
        Prenlytics(module.eventsToTrack, module.config?.run { Prenlytics.Config(url, apiKey, maxBatchSize, visitIdTimeoutSecs) })
    }
)

/** How the title picker lists titles. */
fun AppConfigurationStorage.toUserPreferredTitle(): UserPreferredTitle =
    if (startPage.titlePickerLayout == "grid") UserPreferredTitle.Grid(startPage.titlePickerShowTitleNames) else UserPreferredTitle.List

/**
 * The icon is a predefined one when its name matches an entry. Otherwise it becomes a custom icon
 * whose fallback resolves the same way, or to UNKNOWN. Custom tab properties are made only when
 * url is non-null.
 */
private fun StartPageStorage.Tab.toTabPage() = TabPage(
    predefinedIcon(icon) ?: TabPage.Icon.Custom(icon, predefinedIcon(fallbackIcon) ?: TabPage.Icon.Predefined.UNKNOWN),
    name,
    TabPage.TabPageType.entries.firstOrNull { it.name.equals(type, ignoreCase = true) } ?: TabPage.TabPageType.UNKNOWN,
    url?.let { TabPage.CustomTabProperties(showBrowserNavigator, enableJsBridge, extraHttpHeaders, it) },
)

/**
 * Hyphens become underscores before the case-insensitive match, so "arrow-left" would match an
 * entry named ARROW_LEFT.
 */
private fun predefinedIcon(name: String) =
    TabPage.Icon.Predefined.entries.firstOrNull { it.name.equals(name.replace('-', '_'), ignoreCase = true) }
