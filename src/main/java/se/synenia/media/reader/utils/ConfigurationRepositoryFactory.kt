package se.synenia.media.reader.utils

import org.koin.java.KoinJavaComponent
import unnamed.ConfigurationRepository

/** The app's ConfigurationRepository: the single instance Koin binds. */
object ConfigurationRepositoryFactory {
    /**
     * Resolved from the global Koin context on each call, so Koin must be started first.
     */
    fun getRepo(): ConfigurationRepository = KoinJavaComponent.get(ConfigurationRepository::class.java)
}
