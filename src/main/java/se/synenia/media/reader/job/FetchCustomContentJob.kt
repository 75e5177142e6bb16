package se.synenia.media.reader.job

import se.synenia.media.reader.utils.RepositoryFactory

/** Fetches the server's custom strings (texts and links of the login dialogs), which the repository keeps. */
class FetchCustomContentJob : Runnable {
    override fun run() {
        // The returned result is ignored here. Only what the repository keeps matters.
        RepositoryFactory.obtainRepo().requestCustomStrings()
    }
}
