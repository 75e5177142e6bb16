/*
 * Builds a single DidomiCmpModule on the first createModule call, using that call's configuration,
 * and returns that same module on later calls, whose configuration is ignored.
 */
package se.synenia.media.reader.consentmanagement

import android.app.Application

import org.koin.core.annotation.Singleton

import se.synenia.prenly.domain.consentmanagement.DidomiCmp

@Singleton(binds = [DidomiCmpModuleFactory::class])
class DidomiCmpModuleFactory(
    private val application: Application,
) : CmpModuleFactory<DidomiCmp> {
    // Created on the first call and reused by all later calls
    private var instance: DidomiCmpModule? = null

    override fun createModule(configuration: DidomiCmp): ConsentManagementModule {
        // The null check is repeated inside synchronized, so a caller that waited on the lock
        // reuses the module built by the caller ahead of it.
        return instance ?: synchronized(this) {
            instance ?: DidomiCmpModule(application, configuration.config)
                .also { instance = it }
        }
    }
}
