package unnamed

/** The app variant's fixed settings (the flavour config). */
interface SettingsStore {
    /**
     * clientEncodedCredentials encodes these two values, so changing either one means changing it
     * too.
     */
    val clientId: String
    val clientSecret: String
    val versionName: String
    val versionCode: Int
    val showVoiceSelectPage: Boolean
    val isTtsEnabledByDefault: Boolean
    val useCmp: Boolean
    val privacyPolicyUrl: String
    val defaultTtsVoice: String
    /** The OAuth redirect address: scheme://host + basePath + "/" + one of the path suffixes. */
    val authRedirectScheme: String
    val authRedirectHost: String
    val authRedirectBasePath: String
    val authRedirectLoginPathSuffix: String
    val authRedirectLogoutPathSuffix: String
    val authRedirectLogoutErrorPathSuffix: String
    val appName: String
    val appVariant: String
    val shouldClearIssues: Boolean
    val customContentUrl: String?
    /** base64 of "clientId|clientSecret". */
    val clientEncodedCredentials: String
    val analyticsReporterConfigurations: List<ReporterInitConfiguration>
}
