/*
 * Builds Retrofit clients for the REST API by adding interceptors to a shared base OkHttp client.
 * The plain client adds default headers, client credential headers and, unless the interface
 * method opts out, a bearer token. The context-token client instead carries a token as a query
 * parameter. On a 401 with code invalid_context_token, that client fetches a new token under a
 * process-wide lock and retries the request once. Both public factory methods pair a plain service
 * with a context-token-aware service in one PrenlyRestApiImpl.
 */
package se.synenia.prenlyapi.api

import java.util.Locale

import okhttp3.Authenticator
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.logging.HttpLoggingInterceptor.Level

import retrofit2.Invocation
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.create

import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider
import se.synenia.prenlyapi.api.model.ErrorTO

import io.reactivex.rxjava3.core.Observable
import timber.log.Timber
import unnamed.objectMapper

/**
 * Produces Retrofit services for the Prenly REST API that include authorization headers.
 */
class PrenlyApiServiceFactory(
    private val apiConfiguration: PrenlyApiConfiguration,
    private val baseOkHttpClient: OkHttpClient,
) {
    /**
     * Values are read from the configuration once, when the factory is constructed, so later
     * changes to these fields do not reach the credential headers.
     */
    private val clientHeaderCreator = ClientHeaderCreator(
        apiConfiguration.deviceUuidString,
        apiConfiguration.clientId,
        apiConfiguration.clientSecret,
        apiConfiguration.versionName,
    )

    /**
     * One interceptor instance is shared by every plain client this factory builds, and it reads
     * the authorization token at request time.
     */
    private val authorizationHeadersInterceptor = AuthorizationHeadersInterceptor(clientHeaderCreator, apiConfiguration)

    companion object {

        const val API_PATH_BASE = "/api/native-reader/v1/"

        // 256 * 1024 * 1000 gives 262,144,000 bytes.
        const val HTTP_CACHE_SIZE: Long = 256L * 1024L * 1000L

        const val HEADER_AUTHORIZATION = "Authorization"
        const val HEADER_CONTENT_TYPE = "Content-Type"
        const val HEADER_ACCEPT = "Accept"
        const val HEADER_ACCEPT_LANGUAGE = "Accept-Language"

        const val PARAM_CONTEXT_TOKEN = "context_token"

        const val BEARER = "Bearer"
        const val ACCEPT_JSON = "application/json"
        const val CONTENT_TYPE_JSON = "application/json"

        /**
         * Parses the error body, or returns null if it cannot be read.
         */
        private fun Response.readErrorBodySafely(): ErrorTO? {
            // Reading consumes the response body, so this can run only once per response. Any
            // failure, including a null body hitting the !! operator, yields null.
            return try {
                objectMapper.readValue(body!!.string(), ErrorTO::class.java)
            } catch (e: Throwable) {
                null
            }
        }

        // Because this returns false, performFinalSetup never adds the HTTP logging interceptor.
        private fun supportsLogger(): Boolean = false
    }

    /**
     * Create a service for the Prenly REST API.
     */
    private fun createPrenlyRestApi(): PrenlyRestApi {
        // Retrofit's baseUrl needs the joined URL to end in '/', and API_PATH_BASE supplies that
        // slash.
        val url = apiConfiguration.baseRestUrl + API_PATH_BASE

        // The scalars converter is registered before Jackson because Retrofit uses the first
        // converter that accepts a type, so String and primitive bodies are sent and read as plain
        // text.
        return Retrofit.Builder()
            .baseUrl(url)
            .client(
                baseOkHttpClient
                    .newBuilder()
                    .addInterceptor(authorizationHeadersInterceptor)
                    .performFinalSetup()
                    .build()
            )
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create()
    }

    /**
     * This runs after the caller's interceptors, so query sorting also covers a context_token
     * parameter that an earlier interceptor added.
     */
    private fun okhttp3.OkHttpClient.Builder.performFinalSetup(): okhttp3.OkHttpClient.Builder {
        addInterceptor(SortQueryInterceptor())
        if (supportsLogger()) {
            addInterceptor(HttpLoggingInterceptor().setLevel(Level.BASIC))
        }
        return this
    }

    /**
     * Create a service for the Prenly REST API with cache token.
     */
    fun createCachedApi(contextTokenInfo: ContextTokenInfo, contextTokenStorage: ContextTokenStorageProvider?): PrenlyRestApiImpl {
        // This plain service is used both by the token fetcher and inside the returned
        // PrenlyRestApiImpl.
        val prenlyRestApi = createPrenlyRestApi()
        // Context-token requests go to contextTokenInfo.apiUrl, not to baseRestUrl.
        val url = contextTokenInfo.apiUrl + API_PATH_BASE

        val contextTokenFetcher = ContextTokenFetcher(prenlyRestApi, contextTokenStorage)
        // The empty HeaderCreator means these requests get only the default Accept, Content-Type
        // and Accept-Language headers, with no client credentials or bearer token.
        val tokenAuthenticator = CacheTokenAuthenticator(
            HeaderCreator { emptyMap() },
            contextTokenFetcher,
        )

        // The same object serves as the interceptor that puts the current token on each request
        // and as the authenticator that swaps in a fresh token after a 401.
        val okHttpClient = baseOkHttpClient
            .newBuilder()
            .addInterceptor(tokenAuthenticator)
            .authenticator(tokenAuthenticator)
            .performFinalSetup()
            .build()

        // No scalars converter is registered here, so every body goes through Jackson.
        val cachedApi = Retrofit.Builder()
            .baseUrl(url)
            .client(okHttpClient)
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create<ContextTokenAwarePrenlyRestApi>()

        return PrenlyRestApiImpl(prenlyRestApi, cachedApi, contextTokenFetcher)
    }

    /**
     * Create a rest API without a cache token fetcher.
     */
    fun createNonCachedRestApi(): PrenlyRestApiImpl {
        val prenlyRestApi = createPrenlyRestApi()
        // Without context tokens, the context-token-aware service points at baseRestUrl and uses
        // the normal authorization interceptor, and null takes the place of a token fetcher.
        val cachedApi = Retrofit.Builder()
            .baseUrl(apiConfiguration.baseRestUrl + API_PATH_BASE)
            .client(
                baseOkHttpClient
                    .newBuilder()
                    .addInterceptor(authorizationHeadersInterceptor)
                    .performFinalSetup()
                    .build()
            )
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create<ContextTokenAwarePrenlyRestApi>()
        return PrenlyRestApiImpl(prenlyRestApi, cachedApi, null)
    }

    /**
     * Used by clients to create headers.
     */
    fun interface HeaderCreator {
        fun headers(): Map<String, String>
    }

    /**
     * Adds the headers of the [HeaderCreator] to all requests, as well as default headers.
     */
    abstract class DefaultHeadersInterceptor(private val headers: HeaderCreator) : Interceptor {
        /**
         * header() replaces any existing value. The creator's headers are set after the defaults
         * and can override them, and the subclass hook runs last.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val requestBuilder = chain.request().newBuilder()
            // Only the language code of the default locale is sent, for example "sv" for a Swedish
            // locale in Sweden.
            requestBuilder.header(HEADER_ACCEPT_LANGUAGE, Locale.getDefault().language)
            requestBuilder.header(HEADER_ACCEPT, ACCEPT_JSON)
            requestBuilder.header(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
            headers.headers().forEach { (key: String, value: String) ->
                requestBuilder.header(key, value)
            }
            interceptRequest(requestBuilder)
            return chain.proceed(requestBuilder.build())
        }

        /**
         * This is called after all headers are set and before the request proceeds down the chain.
         */
        abstract fun interceptRequest(requestBuilder: Request.Builder)
    }

    /**
     * Adds authorization headers.
     */
    class AuthorizationHeadersInterceptor(
        headers: HeaderCreator,
        private val apiConfiguration: PrenlyApiConfiguration
    ) : DefaultHeadersInterceptor(headers) {

        /**
         * Looks for the ExcludeUserAuth annotation on the Retrofit interface method through the
         * Invocation tag. A request without that tag is not excluded.
         */
        private fun Request.excludesUserAuth(): Boolean {
            val invocation = tag(Invocation::class.java) ?: return false
            return invocation.method().getAnnotation(PrenlyRestApi.ExcludeUserAuth::class.java) != null
        }

        override fun interceptRequest(requestBuilder: Request.Builder) {
            // A request is built here only to read its tag, and the builder is still the one
            // passed on to the chain.
            val isExcluded = requestBuilder.build().excludesUserAuth()

            if (isExcluded) {
                return
            }

            // A blank token means no Authorization header is added, rather than a bare "Bearer "
            // value.
            apiConfiguration.authorizationToken.let { authToken ->
                if (authToken.isNotBlank()) {
                    requestBuilder.header(HEADER_AUTHORIZATION, "$BEARER $authToken")
                }
            }
        }
    }

    /**
     * Contract for storing and fetching a new cache token.
     */
    interface CacheTokenManager {
        /**
         * Get the current token.
         */
        fun getCacheToken(): String

        /**
         * Requests a new cache token.
         */
        fun requestCacheToken(): String?

        fun requestCacheTokenStream(): Observable<String>?

        fun clearCacheTokenInfo()

    }

    /**
     * Check for and replaces the stale cache token with a newly fetched cache token.
     */
    class CacheTokenAuthenticator(
        headers: HeaderCreator,
        private val cacheTokenManager: CacheTokenManager,
    ) : DefaultHeadersInterceptor(headers), Authenticator {

        /**
         * Puts the current token on the URL as context_token, or removes that parameter when the
         * token is blank.
         */
        override fun interceptRequest(requestBuilder: Request.Builder) {
            requestBuilder.setContextToken(cacheTokenManager.getCacheToken())
        }

        override fun authenticate(route: Route?, response: Response): Request? {
            // Only a 401 whose error body code is invalid_context_token leads to a retry.
            // Returning null hands the failed response back to the caller.
            if (response.code != 401) return null
            val errorBody = response.readErrorBodySafely()
            if ("invalid_context_token" != errorBody?.code) {
                return null
            }

            // The token is read before taking the lock so that a thread which waited can tell
            // whether another thread already replaced it. For example, two requests fail with
            // token A: the first fetches B, and the second then sees B differs from A and retries
            // with B without fetching again.
            val currentCacheToken = cacheTokenManager.getCacheToken()
            val updatedCacheToken = synchronized(synchroniseLock) {
                cacheTokenManager.getCacheToken().let { latestCacheToken ->
                    if (latestCacheToken == currentCacheToken) {
                        try {
                            // A thrown exception gives up the retry. A null result still leads to
                            // a retry, but without the context_token parameter.
                            cacheTokenManager.requestCacheToken()
                        } catch (e: Exception) {
                            Timber.e(e)
                            return null
                        }
                    } else {
                        latestCacheToken
                    }
                }
            }
            // Application interceptors do not run again for this follow-up request, so the token
            // is set here. Starting from the failed request's URL keeps its other query
            // parameters.
            return response.request.newBuilder()
                .setContextToken(updatedCacheToken, response.request.url)
                .build()
        }

        /**
         * The lock lives in the companion, so token refreshes are serialized across every
         * authenticator instance, not just within one client.
         */
        companion object {
            /**
             * Serializes cache token requests.
             */
            private val synchroniseLock = Any()

            /**
             * contextUrl defaults to the builder's current URL, and authenticate passes the failed
             * request's URL instead. Setting the parameter replaces any existing context_token
             * value.
             */
            private fun Request.Builder.setContextToken(token: String?, contextUrl: HttpUrl = build().url): Request.Builder {
                return url(
                    contextUrl.run {
                        newBuilder()
                            .apply {
                                if (token.isNullOrBlank()) {
                                    removeAllQueryParameters(PARAM_CONTEXT_TOKEN)
                                } else {
                                    setQueryParameter(PARAM_CONTEXT_TOKEN, token)
                                }
                            }
                            .build()
                    }
                )
            }
        }

    }

    /**
     * Sorts query parameters alphabetically.
     */
    class SortQueryInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val initialUrl = request.url
            val initialParams = initialUrl.queryParameterNames
            // A URL without query parameters passes through unchanged.
            if (initialParams.isEmpty()) return chain.proceed(request)

            val sortedParams = initialParams.sorted()
            if (sortedParams == initialParams) return chain.proceed(request)

            val updatedUrl = initialUrl.newBuilder().apply {
                // Each name is removed and appended again, so after the loop the names appear in
                // sorted order. For example, b=2&a=1 becomes a=1&b=2.
                for (element in sortedParams) {
                    removeAllQueryParameters(element)
                    addQueryParameter(element, initialUrl.queryParameter(element))
                }
            }.build()

            request = request.newBuilder().url(updatedUrl).build()
            return chain.proceed(request)
        }
    }
}
