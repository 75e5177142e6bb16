package se.synenia.media.reader.appupdatemanager.storage

import android.content.Context
import se.synenia.media.reader.utils.Preferences

/** The migration version in its own preferences file; a new install is a start before the app has ever started. */
class PreferencesAppUpdateManagerStorage(context: Context) : AppUpdateManagerStorage {
    private val preferences = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)

    /**
     * 0 when never stored, that is, before any migration has run.
     */
    override fun getAppMigrationVersion() = preferences.getInt(KEY_MIGRATION_VERSION, 0)

    override fun setAppMigrationVersion(version: Int) = preferences.edit().putInt(KEY_MIGRATION_VERSION, version).apply()

    /**
     * Reads the shared app-start flag, so this is true only until a start has been recorded.
     */
    override fun isNewInstall() = !Preferences.hasAppStartedBefore()

    private companion object {
        const val KEY_MIGRATION_VERSION = "app_migration_version"
    }
}
