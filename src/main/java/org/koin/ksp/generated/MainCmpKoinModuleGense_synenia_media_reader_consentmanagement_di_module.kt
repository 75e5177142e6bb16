/*
 * Declares the consent-management bindings for Koin. Each get() is resolved from the other loaded
 * modules when a binding is first requested.
 */
package org.koin.ksp.generated

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import se.synenia.media.reader.consentmanagement.ConsentManagementModule
import se.synenia.media.reader.consentmanagement.DidomiCmpModuleFactory
import se.synenia.media.reader.consentmanagement.DidomiCmpModuleProvider
import se.synenia.media.reader.consentmanagement.FlavorCmpModuleProvider
import se.synenia.media.reader.consentmanagement.PrenlyCmpModuleFactory
import se.synenia.media.reader.consentmanagement.di.module.MainCmpKoinModule

// Written by hand in the form Koin's annotation processor gives MainCmpKoinModule.
val se_synenia_media_reader_consentmanagement_di_module_MainCmpKoinModule: Module = module {
    val moduleInstance = MainCmpKoinModule()
    // Builds a new module on every lookup. Its first argument is the lookup's first parameter, or
    // null when none is passed.
    factory { params -> moduleInstance.consentManagementModule(params.getOrNull(), get(), get()) } bind(ConsentManagementModule::class)
    single { PrenlyCmpModuleFactory(get()) } bind(PrenlyCmpModuleFactory::class)
    single { DidomiCmpModuleFactory(get()) } bind(DidomiCmpModuleFactory::class)
    // inject() gives a lazy reference that is resolved on first use. Lookups of
    // FlavorCmpModuleProvider get this instance.
    single { DidomiCmpModuleProvider(inject()) } bind(FlavorCmpModuleProvider::class)
}

val MainCmpKoinModule.module: Module
    get() = se_synenia_media_reader_consentmanagement_di_module_MainCmpKoinModule
