package se.synenia.media.reader.utils

import org.koin.java.KoinJavaComponent
import se.synenia.prenly.domain.model.Repository

/** The app's Repository: the single instance Koin binds. */
object RepositoryFactory {
    /**
     * Resolved from the global Koin context on each call, so Koin must be started first.
     */
    fun obtainRepo(): Repository = KoinJavaComponent.get(Repository::class.java)
}
