/*
 * Koin module that scans the consent-management package and adds a factory that picks the consent
 * module for a CMP configuration passed in at injection. A PrenlyCmp goes to
 * PrenlyCmpModuleFactory. Any other value, null included, is offered to the flavour provider, and
 * NoCmpModule is used when that provider returns null. Because it is a factory, each injection
 * builds a new module.
 */
package se.synenia.media.reader.consentmanagement.di.module

import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Factory
import org.koin.core.annotation.InjectedParam
import org.koin.core.annotation.Module
import se.synenia.media.reader.consentmanagement.ConsentManagementModule
import se.synenia.media.reader.consentmanagement.FlavorCmpModuleProvider
import se.synenia.media.reader.consentmanagement.NoCmpModule
import se.synenia.media.reader.consentmanagement.PrenlyCmpModuleFactory
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp

@Module
@ComponentScan("se.synenia.media.reader.consentmanagement")
class MainCmpKoinModule {

    /** The module for the CMP the app config selects: the app's own, the flavour's, or none. */
    @Factory
    internal fun consentManagementModule(
        @InjectedParam cmp: Cmp?,
        prenlyCmpModuleFactory: PrenlyCmpModuleFactory,
        flavorCmpModuleProvider: FlavorCmpModuleProvider,
    ): ConsentManagementModule = when (cmp) {
        is PrenlyCmp -> prenlyCmpModuleFactory.createModule(cmp)
        else -> flavorCmpModuleProvider.tryCreateModule(cmp) ?: NoCmpModule
    }
}
