package se.synenia.media.reader.utils

/** The stored values the repository reads. */
interface RepositoryStorageUtilsProvider {
    /** The stored app configuration JSON; null when none is stored. */
    fun readStoredAppConfig(): String?

    fun clearStoredAppConfig()

    /**
     * Read from preferences on each call. The entries of downloadOfflineTitles may be null.
     */
    fun getNotificationsActivatedByUser(): Boolean

    /** The titles the user downloads for offline reading. */
    val downloadOfflineTitles: List<Int?>

    /** The device's push token; null before one was issued. */
    val firebaseInstanceId: String?
}
