package org.koin.ksp.generated

import org.koin.core.module.Module
import org.koin.dsl.module
import se.synenia.prenly.domain.deeplinks.DeepLinkParser
import se.synenia.prenly.domain.di.module.DomainKoinModule

// Written by hand in the form Koin's annotation processor gives DomainKoinModule.
val se_synenia_prenly_domain_di_module_DomainKoinModule: Module = module {
    // A factory, so every injection gets a new DeepLinkParser.
    factory { DeepLinkParser() }
}

val DomainKoinModule.module: Module
    get() = se_synenia_prenly_domain_di_module_DomainKoinModule
