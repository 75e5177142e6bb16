package se.synenia.media.reader.appupdatemanager

/** Brings stored data up to date after the app was updated. */
interface AppUpdateManager {
    /** True when a migration ran. */
    fun migrateIfNeeded(): Boolean
}
