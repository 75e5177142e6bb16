package se.synenia.media.reader.appupdatemanager.storage

/** The data-migration version stored data is at, and whether this is the app's first start. */
interface AppUpdateManagerStorage {
    /**
     * The version stored data was last migrated to.
     */
    fun getAppMigrationVersion(): Int

    fun setAppMigrationVersion(version: Int)

    fun isNewInstall(): Boolean
}
