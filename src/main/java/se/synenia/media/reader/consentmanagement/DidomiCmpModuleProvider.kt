/*
 * Returns the Didomi module only for a DidomiCmp configuration and null for anything else,
 * including null. Because the factory is a Lazy, its value is read only when a DidomiCmp arrives.
 */
package se.synenia.media.reader.consentmanagement

import org.koin.core.annotation.Singleton

import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.DidomiCmp

@Singleton(binds = [FlavorCmpModuleProvider::class])
class DidomiCmpModuleProvider(
    private val didomiCmpModuleFactory: Lazy<DidomiCmpModuleFactory>,
) : FlavorCmpModuleProvider {
    override fun tryCreateModule(configuration: Cmp?): ConsentManagementModule? {
        return when (configuration) {
            is DidomiCmp -> didomiCmpModuleFactory.value.createModule(configuration)
            else -> null
        }
    }
}
