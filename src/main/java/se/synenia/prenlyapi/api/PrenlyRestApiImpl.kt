/*
 * Exposes the app's REST endpoints as RxJava Observables by sending each call to one of two API
 * objects. Calls to the context-token-aware API go through
 * RestApiRequestExecutor.cachedApiRequest. When a CacheTokenManager supplies a token stream, that
 * method waits for a token before it sends the request. Calls to the plain API are passed straight
 * through. Some endpoints are turned into Observable<Unit> with andThen(Observable.just(Unit)).
 * LocalDate arguments are sent as yyyy-MM-dd strings, and a null date is sent as null.
 */
package se.synenia.prenlyapi.api

import android.os.Build
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.named
import se.synenia.prenlyapi.api.model.ArchiveSearchResultTO
import se.synenia.prenlyapi.api.model.AvailableTitlesListResponseTO
import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider
import se.synenia.prenlyapi.api.model.InterstitialAdsResponseTO
import se.synenia.prenlyapi.api.model.IssueListTO
import se.synenia.prenlyapi.api.model.IssueMetaDataResponseTO
import se.synenia.prenlyapi.api.model.MeTO
import se.synenia.prenlyapi.api.model.PodcastEpisodeAudioTO
import se.synenia.prenlyapi.api.model.PodcastEpisodeTO
import se.synenia.prenlyapi.api.model.PodcastStartPageEpisodeResultTO
import se.synenia.prenlyapi.api.model.PodcastTO
import se.synenia.prenlyapi.api.model.TemplateResponseTO
import se.synenia.prenlyapi.api.model.TitleTransferListTO
import se.synenia.prenlyapi.api.model.TransferredFavoritesTO
import se.synenia.prenlyapi.api.model.appconfig.AppConfigurationTO
import se.synenia.prenlyapi.api.model.audio.ArticleAudioTO
import se.synenia.prenlyapi.api.model.authentication.AuthenticateAccessTokenResponseTO
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList
import se.synenia.prenlyapi.api.model.request.Duration
import se.synenia.prenlyapi.api.model.startpage.StartPageArticleDataTO

import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient

/**
 * If cacheTokenManager is null, cached requests are sent at once without waiting for a token, and
 * clearContextTokenInfo does nothing.
 */
class PrenlyRestApiImpl(
    prenlyApiRest: PrenlyRestApi,
    cachedPrenlyApi: ContextTokenAwarePrenlyRestApi,
    private val cacheTokenManager: PrenlyApiServiceFactory.CacheTokenManager? = null
    ) {

    companion object : KoinComponent {
        /**
         * Builds a ready instance through RestApiFactory, using the given configuration and token
         * storage.
         */
        fun getInstance(prenlyApiConfiguration: PrenlyApiConfiguration, contextTokenStorage: ContextTokenStorageProvider): PrenlyRestApiImpl {
            // The OkHttpClient instance is resolved from Koin under the "PrenlyApi" qualifier, so a
            // matching named definition must be registered before this is called.
            return RestApiFactory.createApi(prenlyApiConfiguration, contextTokenStorage, get<OkHttpClient>(named("PrenlyApi")))
        }
    }

    /**
     * An inner class so that cachedApiRequest can read the outer cacheTokenManager. A swapped
     * manager is then seen without building a new executor.
     */
    inner class RestApiRequestExecutor (
        private val nonCachedApi: PrenlyRestApi,
        internal val cachedApi: ContextTokenAwarePrenlyRestApi
    ) {

        /*
          Waits for a cache token first when the token manager provides a token stream.
         */
        fun <T : Any> cachedApiRequest(requestBuilder: (ContextTokenAwarePrenlyRestApi) -> Observable<T>): Observable<T> {
            // The token stream is asked for again on every request, and the manager may return
            // null for it.
            val cacheTokenStream = cacheTokenManager?.requestCacheTokenStream()
            return if (cacheTokenStream != null) {
                // With flatMap, the request is built once for each token the stream emits. Several
                // emissions give several merged requests, and a stream that never emits sends no
                // request. A stream error is passed on to the caller.
                cacheTokenStream
                    .flatMap { requestBuilder(cachedApi) }
            } else {
                // With no token stream, the cached API is called right away. The Observable is
                // built here but is only sent when someone subscribes.
                requestBuilder(cachedApi)
            }
        }

        /**
         * The plain API never waits for a token.
         */
        fun <T : Any> nonCachedApiRequest(requestBuilder: (PrenlyRestApi) -> Observable<T>): Observable<T> =
            requestBuilder(nonCachedApi)

    }

    /**
     * Built during construction from the two constructor APIs. Every public call below goes
     * through it.
     */
    private val restApiRequestExecutor = RestApiRequestExecutor(prenlyApiRest, cachedPrenlyApi)

    /**
     * Only reaches the manager when there is one. Otherwise nothing happens.
     */
    fun clearContextTokenInfo() {
        cacheTokenManager?.clearCacheTokenInfo()
    }

    /**
     * andThen emits a single Unit only after the authentication call completes. If the call fails,
     * the error is passed on and no Unit is emitted.
     */
    fun authenticateToken(): Observable<Unit> = restApiRequestExecutor.nonCachedApiRequest {
        it.authenticateToken().andThen(Observable.just(Unit)) }

    fun authenticateUsername(username: String, password: String, ask_polite: Boolean?):
            Observable<AuthenticateAccessTokenResponseTO> =  restApiRequestExecutor.nonCachedApiRequest {
        it.authenticateUsername(username, password, ask_polite ) }

    fun authenticateAuthorizationCode(authorizationCode: String, redirectUri: String?):
            Observable<AuthenticateAccessTokenResponseTO> =  restApiRequestExecutor.nonCachedApiRequest {
        it.authenticateAuthorizationCode(authorizationCode, redirectUri ) }

    fun logout(): Observable<Unit> = restApiRequestExecutor.nonCachedApiRequest {
        it.logout().andThen(Observable.just(Unit)) }

    fun getUserDetails(): Observable<MeTO> = restApiRequestExecutor.nonCachedApiRequest { it.me() }

    fun addFavorites(titleId: Int): Observable<Unit> = restApiRequestExecutor.nonCachedApiRequest {
        it.addFavorite(titleId)
            .andThen(Observable.just(Unit))
    }

    fun removeFavorites(titleId: Int): Observable<Unit> = restApiRequestExecutor.nonCachedApiRequest {
        it.removeFavorite(titleId)
            .andThen(Observable.just(Unit))
    }

    /**
     * A null issueId is passed to the endpoint unchanged.
     */
    fun checkAccess(issueId: String?): Observable<Unit> {
        return restApiRequestExecutor.nonCachedApiRequest { it.checkAccess(issueId)
            .andThen(Observable.just(Unit))
        }
    }

    fun getAllActiveAds(titleId: Int): Observable<InterstitialAdsResponseTO> {
        // Ads, titles, templates, issue lists, issue metadata, podcasts and start-page data are
        // fetched through the cached path, so they wait for a cache token when one is required.
        return restApiRequestExecutor.cachedApiRequest {
            it.getAllActiveAds(titleId)
        }
    }

    /**
     * A null userPreferredTitleId is passed through unchanged.
     */
    fun requestTitles(userPreferredTitleId: Int?): Observable<AvailableTitlesListResponseTO> {
        return restApiRequestExecutor.cachedApiRequest {
            it.getTitles(userPreferredTitleId)
        }
    }

    fun requestTemplateInfo(
        titleId: Int,
        templateNames: CommaSeparatedList<String>
    ): Observable<TemplateResponseTO> {
        return restApiRequestExecutor.cachedApiRequest { it.getTemplate(titleId, templateNames) }
    }

    fun requestLatestIssues(titleId: Int, limit: Int): Observable<IssueListTO> = restApiRequestExecutor.cachedApiRequest {
        it.getLatestIssues(titleId, limit) }

    fun requestIssues(titleId: Int, issueIds: CommaSeparatedList<String>): Observable<IssueListTO> = restApiRequestExecutor.cachedApiRequest {
        it.getIssuesLatest(titleId, issueIds) }

    fun requestIssueCollection(
        titleIds: CommaSeparatedList<Int>,
        limit: Int,
        offset: Int,
        toDate: LocalDate?,
        fromDate: LocalDate?
    ): Observable<IssueListTO> {
        return restApiRequestExecutor.cachedApiRequest {
            // The method receives toDate before fromDate, but the endpoint is given fromDate first
            // and toDate second.
            it.getIssueCollection(
                titleIds,
                limit,
                offset,
                formatApiDate(fromDate),
                formatApiDate(toDate)
            )
        }
    }

    /**
     * Fetches historical issues.
     *
     * @param titleId   Title id to fetch issues for
     * @param durations The durations to fetch issues for.
     */
    fun getHistoricalIssues(titleId: Int, durations:List<Duration>): Observable<IssueListTO> = restApiRequestExecutor.cachedApiRequest {
        // The list is wrapped in CommaSeparatedList before it is passed to the endpoint.
        it.getHistoricalIssues(titleId, CommaSeparatedList(durations)) }

    fun getCarouselIssues(titleIds: CommaSeparatedList<Int>,
                          numberOfDays: Int, startDay: Int, countIssuesPerTitle: Boolean
    ) : Observable<IssueListTO> {
        return restApiRequestExecutor.cachedApiRequest {
            it.getCarouselIssues(titleIds, numberOfDays, startDay, countIssuesPerTitle)
        }
    }

    fun requestIssueMetadata(issueId: String): Observable<IssueMetaDataResponseTO> = restApiRequestExecutor.cachedApiRequest {
        it.getIssueMeta(issueId) }

    /**
     * The return type is taken from the interface method. Article audio is fetched through the
     * non-cached API.
     */
    fun getArticleAudio(issueId: String, articleId: Int) =  restApiRequestExecutor.nonCachedApiRequest {
        it.getArticleAudio(issueId, articleId) }


    fun requestPodcasts(): Observable<List<PodcastTO>> = restApiRequestExecutor.cachedApiRequest { it.getPodcasts() }

    fun requestPodcast(podcastSlug: String): Observable<PodcastTO> = restApiRequestExecutor.cachedApiRequest { it.getPodcast(podcastSlug) }

    /**
     * The endpoint takes offset before limit, so the arguments are reordered here. With the
     * defaults, offset 0 and limit 20 ask for the first 20 episodes.
     */
    fun requestPodcastEpisodes(podcastSlug: String, limit: Int = 20, offset: Int = 0):
            Observable<List<PodcastEpisodeTO>> =
        restApiRequestExecutor.cachedApiRequest { it.getPodcastEpisodes(podcastSlug, offset, limit) }

    fun requestPodcastEpisode(podcastSlug: String, episodeSlug: String): Observable<PodcastEpisodeTO> =
        restApiRequestExecutor.cachedApiRequest { it.getPodcastEpisode(podcastSlug, episodeSlug) }

    fun requestPodcastEpisodeAudio(podcastSlug: String, episodeSlug: String):
            Observable<PodcastEpisodeAudioTO> =
        restApiRequestExecutor.nonCachedApiRequest { it.getPodcastEpisodeAudio(podcastSlug, episodeSlug) }

    fun requestTitleTransferList(): Observable<TitleTransferListTO> = restApiRequestExecutor.nonCachedApiRequest {
        it.getTitleTransferList()
    }

    /**
     * The return type is taken from the interface method, and the call is sent without a cache
     * token.
     */
    fun transferFavorites() = restApiRequestExecutor.nonCachedApiRequest { it.transferFavorites() }

    fun requestStartPagePodcastEpisode(componentId: Int) =
        restApiRequestExecutor.cachedApiRequest {
            it.getStartPagePodcastEpisode(componentId)
        }


    fun searchArchiveItems(enabledTitles: List<Int>, queryText: String, limit: Int, offset: Int, fromDate: LocalDate?, toDate: LocalDate?): Observable<ArchiveSearchResultTO> {
        // Search is not cached. The endpoint takes the titles, the query, fromDate, toDate, limit
        // and then offset, in that order.
        return restApiRequestExecutor.nonCachedApiRequest { it.getSearchIssues(CommaSeparatedList(enabledTitles), queryText, formatApiDate(fromDate),
            formatApiDate(toDate), limit, offset) }
    }

    fun appConfiguration(): Observable<AppConfigurationTO> {
        // These headers are built on each call. They tell the server the platform name and the
        // Android release string from Build.VERSION.RELEASE.
        val prenlyHeaders = mapOf(
            "X-Prenly-Device-OS" to "android",
            "X-Prenly-System-Version" to Build.VERSION.RELEASE
        )
        return restApiRequestExecutor.nonCachedApiRequest {
            it.getAppConfiguration(prenlyHeaders)
        }
    }

    fun getStartPageComponentArticles(componentId: Int): Observable<StartPageArticleDataTO> =
        restApiRequestExecutor.cachedApiRequest {
            it.getStartPageComponentArticles(componentId)
        }

    fun getUserDataJwt(): Observable<String> =
        restApiRequestExecutor.nonCachedApiRequest {
            it.userDataJwt()
        }

    /**
     * Property initializers run when the object is constructed, so the formatter is set before any
     * method can use it. Joda formatters are immutable and thread-safe, so one instance is shared
     * by all calls.
     */
    private val formatter = DateTimeFormat.forPattern("yyyy-MM-dd")
    private fun formatApiDate(localDate: LocalDate?): String? {
        // A null date gives null. Any other date is written with a four-digit year and a
        // zero-padded month and day.
        return localDate?.let { it.toString(formatter) }
    }

}
