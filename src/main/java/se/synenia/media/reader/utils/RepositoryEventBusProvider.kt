package se.synenia.media.reader.utils

/** The app events the repository posts. */
interface RepositoryEventBusProvider {
    /**
     * One method per event the repository posts; this one carries no data.
     */
    fun postNoInternetConnection()
}
