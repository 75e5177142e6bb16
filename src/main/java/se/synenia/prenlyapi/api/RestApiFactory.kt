/*
 * Chooses which REST API to build: the context-token variant when the configuration enables it,
 * otherwise the plain one. If building the context-token variant throws, the error is logged and
 * the plain API is returned instead.
 */
package se.synenia.prenlyapi.api

import okhttp3.OkHttpClient

import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider

import timber.log.Timber

object RestApiFactory {

    fun createApi(
        apiConfiguration: PrenlyApiConfiguration,
        contextTokenStorage: ContextTokenStorageProvider,
        baseOkHttpClient: OkHttpClient
    ): PrenlyRestApiImpl {
        val apiServiceFactory = PrenlyApiServiceFactory(
            apiConfiguration,
            baseOkHttpClient = baseOkHttpClient
        )

        val contextTokenInfo = apiConfiguration.contextTokenInfo

        // A null contextTokenInfo counts as disabled.
        if (contextTokenInfo?.isEnabled == true) {
            try {
                return apiServiceFactory.createCachedApi(contextTokenInfo, contextTokenStorage)
            } catch (e: Exception) {
                // If for some reason creating a cached API fails, use the non-cached API instead.
                Timber.e(e)
            }
        }

        return apiServiceFactory.createNonCachedRestApi()
    }
}
