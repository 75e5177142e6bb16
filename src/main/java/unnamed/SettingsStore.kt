package unnamed

/** The app variant's fixed settings (the flavour config); only the members the API client reads. */
interface SettingsStore {
    val clientId: String
    val clientSecret: String
    val versionName: String
}
