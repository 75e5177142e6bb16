/*
 * Keeps at most one Prenly consent module, reusing it while the configuration's version hash
 * matches and otherwise releasing it and building a new one over the process-wide storage
 * instance. createModule is synchronized so that concurrent callers cannot each build a module.
 */
package se.synenia.media.reader.consentmanagement

import android.app.Application
import org.koin.core.annotation.Singleton
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp

@Singleton(binds = [PrenlyCmpModuleFactory::class])
internal class PrenlyCmpModuleFactory(private val application: Application) : CmpModuleFactory<PrenlyCmp> {

    private var instance: PrenlyCmpModule? = null

    @Synchronized
    override fun createModule(configuration: PrenlyCmp): ConsentManagementModule {
        val currentInstance = instance
        if (currentInstance != null && currentInstance.matchesConfiguration(configuration)) {
            return currentInstance
        }

        // Released before replacement so the old module stops relaying events from the shared
        // storage.
        currentInstance?.release()

        val newInstance = PrenlyCmpModule(configuration, PrenlyConsentStorage.instance(application))

        instance = newInstance
        return newInstance
    }
}
