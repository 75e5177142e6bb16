/*
 * Shared SettingsStore defaults for app flavors: text-to-speech, consent and privacy URL, OAuth
 * redirect parts, and build identity. Subclasses must supply the client id and secret, from which
 * clientEncodedCredentials is derived on each read.
 */
package se.synenia.media.reader.app

import android.util.Base64
import java.nio.charset.StandardCharsets
import unnamed.ReporterInitConfiguration as AnalyticsReporterConfiguration
import unnamed.SettingsStore
import unnamed.SourcepointActionHandler

abstract class BaseFlavorConfig: SettingsStore {
    override val showVoiceSelectPage: Boolean = false
    override val isTtsEnabledByDefault: Boolean = true
    /**
     * A getter rather than an initializer, so the value is computed on every read.
     */
    override val useCmp: Boolean
        get() = true
    override val privacyPolicyUrl: String = "https://www.readerapp.example/legal/privacy-policy/"
    override val defaultTtsVoice: String = "default"

    abstract override val clientId: String
    abstract override val clientSecret: String
    val schibstedAccountSDKRedirectURI: String = ""
    val sourcepointActionHandler: SourcepointActionHandler = SourcepointActionHandler.NONE
    override val authRedirectScheme: String = "se.examplepaper.reader"
    override val authRedirectHost: String = "auth"
    override val authRedirectBasePath: String = "/oauth2-authorization-code"
    override val authRedirectLoginPathSuffix: String = "login-with-code"
    override val authRedirectLogoutPathSuffix: String = "logout"
    override val authRedirectLogoutErrorPathSuffix: String = "logout-error"
    override val versionCode = 2022021598
    override val versionName = "12.4.0"
    override val appName = "examplepaper"
    override val appVariant = "standardAuthReaderPushProviderDidomiCmpSystemvoiceFirebaseReporting"
    override val shouldClearIssues: Boolean = false
    override val customContentUrl: String? = null
    /**
     * A getter and not an initializer, because a base-class initializer would run before the
     * subclass has set clientId and clientSecret. For example, "abc" and "xyz" become "abc|xyz",
     * which encodes to "YWJjfHh5eg==".
     */
    override val clientEncodedCredentials: String
        get() {
            val credentials = "$clientId|$clientSecret"
            val encodedBytes = credentials.toByteArray(StandardCharsets.UTF_8)
            // NO_WRAP keeps the output on one line with no trailing newline, unlike
            // Base64.DEFAULT.
            return Base64.encodeToString(encodedBytes, Base64.NO_WRAP)
        }
    /**
     * A single reporter configuration built with its constructor defaults.
     */
    override val analyticsReporterConfigurations: List<AnalyticsReporterConfiguration> = listOf(AnalyticsReporterConfiguration())
}
