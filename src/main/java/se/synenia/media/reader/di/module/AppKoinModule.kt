package se.synenia.media.reader.di.module

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import se.synenia.media.reader.app.BaseFlavorConfig
import se.synenia.media.reader.app.ExampleFlavorConfig

/** The app's module: includes the others; the flavour's settings and the app-wide coroutine scope. */
class AppKoinModule {
    /**
     * Each call makes a new ExampleFlavorConfig object.
     */
    fun appVariantConfig(): BaseFlavorConfig = ExampleFlavorConfig()

    /** Lives as long as the app; one failing job does not cancel the others. */
    fun applicationCoroutineScope() = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
