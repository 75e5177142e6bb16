package se.synenia.media.reader.appupdatemanager

/** Offers the user a newer version of the app from the store. */
interface AppUpgradeManager {
    /**
     * Starts offering updates; what is offered and when is up to the implementation.
     */
    fun registerAppUpdater()
}
