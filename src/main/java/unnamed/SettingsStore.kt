package unnamed

/** The app variant's fixed settings (the flavour config); only the members read so far. */
interface SettingsStore {
    val clientId: String
    val clientSecret: String
    val versionName: String
    val versionCode: Int
}
