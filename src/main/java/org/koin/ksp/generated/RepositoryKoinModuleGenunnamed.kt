/*
 * Declares the shared bindings for the API client, the configuration store, the session and the
 * SSL setup.
 */
package org.koin.ksp.generated

import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import se.synenia.media.reader.base.ssl.PrenlySSLConfigurationProvider
import se.synenia.media.reader.usermanager.UserSession
import se.synenia.prenly.domain.model.UserPreferredTitle
import unnamed.ConfigurationRepository
import unnamed.PrenlyApiProvider
import unnamed.RepositoryKoinModule
import unnamed.SessionManager

// Written by hand in the form Koin's annotation processor gives RepositoryKoinModule.
val unnamed_RepositoryKoinModule: Module = module {
    // The client is qualified by name, so only lookups that ask for that name get it.
    single(named("PrenlyApi")) { OkHttpClient() }
    single { PrenlyApiProvider(get(), get()) }
    single { ConfigurationRepository() }
    // This is a factory, so each lookup reads the repository's current value rather than keeping
    // the first one.
    factory<UserPreferredTitle> { get<ConfigurationRepository>().userPreferredTitle }
    single<SessionManager> { UserSession }
    // The app pins no certificates of its own.
    single { PrenlySSLConfigurationProvider.disabledProvider }
}

val RepositoryKoinModule.module: Module
    get() = unnamed_RepositoryKoinModule
