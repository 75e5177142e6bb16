package unnamed

import se.synenia.media.reader.utils.Preferences

/** The app configuration from the server, kept on the device between starts. */
class ConfigurationRepository {
    val configurationCache = ConfigurationCache()

    /** The stored configuration; once stale, the next fetch must go to the server. */
    class ConfigurationCache {
        fun setConfigurationCacheAsStale() {
            Preferences.getPreferences().edit().putBoolean(STALE, true).apply()
        }

        fun isConfigurationCacheStale(): Boolean = Preferences.getPreferences().getBoolean(STALE, false)

        private companion object {
            const val STALE = "configuration_cache_stale"
        }
    }
}
