package unnamed

/** The app variant's fixed settings (the flavour config); only the members read so far. */
interface SettingsStore {
    val clientId: String
    val clientSecret: String
    val versionName: String
    val versionCode: Int
    /** The OAuth redirect address: scheme://host + basePath + "/" + one of the path suffixes. */
    val authRedirectScheme: String
    val authRedirectHost: String
    val authRedirectBasePath: String
    val authRedirectLoginPathSuffix: String
    val authRedirectLogoutPathSuffix: String
    val authRedirectLogoutErrorPathSuffix: String
    val isTtsEnabledByDefault: Boolean
    val showVoiceSelectPage: Boolean
}
