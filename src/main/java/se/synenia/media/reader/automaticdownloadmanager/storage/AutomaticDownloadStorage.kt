/*
 * Each method passes straight through to the matching Preferences call. The automatic-download
 * choices are stored only in Preferences: the title ids to download for offline use, and the
 * silent-push mobile-data flag.
 */
package se.synenia.media.reader.automaticdownloadmanager.storage

import se.synenia.media.reader.utils.Preferences

/** The automatic-download settings, kept in the app's Preferences. */
class AutomaticDownloadStorage {
    fun hasDownloadOfflineTitles(): Boolean = Preferences.hasDownloadOfflineTitles()

    fun getOfflineTitles(): List<Int> = Preferences.getOfflineTitles()

    fun setDownloadOfflineTitles(titleIds: List<Int>) = Preferences.setDownloadOfflineTitles(titleIds)

    fun getSilentPushUseMobileData(): Boolean = Preferences.getSilentPushUseMobileData()

    fun setSilentPushUseMobileData(useMobileData: Boolean) = Preferences.setSilentPushUseMobileData(useMobileData)
}
