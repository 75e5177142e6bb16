/*
 * Serves as the app's gateway to the remote API, implementing Repository on top of the REST client
 * supplied by apiProvider. Most methods build a reactive stream: the raw call is mapped to domain
 * objects, composed with a transformer that shares the event bus, session and analytics, and
 * subscribed on the IO scheduler. The rest run synchronously through run or runEmpty. These pair a
 * source, which performs the request, with a block, which converts its result, and turn API errors
 * into local logout, a no-internet event and analytics. The shared state is userInfoSubject, which
 * replays the latest user and login flag to observers.
 */
package unnamed

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.joda.time.LocalDate
import se.synenia.media.reader.database.RepositoryIssueCacheProvider
import se.synenia.media.reader.utils.ReaderAnalyticsProvider
import se.synenia.media.reader.utils.RepositoryCacheProvider
import se.synenia.media.reader.utils.RepositoryEventBusProvider
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider
import se.synenia.media.reader.utils.RepositoryTitleStorageUtilsProvider
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.BundleResponse
import se.synenia.prenly.domain.model.Duration
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo
import se.synenia.prenly.domain.model.PurchaseValidationParams
import se.synenia.prenly.domain.model.Repository
import se.synenia.prenly.domain.model.SupportCodeResponse
import se.synenia.prenly.domain.model.Title
import se.synenia.prenly.domain.model.TitleGroup
import se.synenia.prenly.domain.model.User
import se.synenia.prenly.domain.model.UserWithLoginStatus
import se.synenia.prenly.domain.model.net.ApiEmptyResponse
import se.synenia.prenly.domain.model.net.DataResult
import se.synenia.prenly.domain.model.net.jsonrpc.TitlesRequestParams
import se.synenia.prenly.domain.serialization.defaultJson
import se.synenia.prenlyapi.api.PrenlyRestApiImpl
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import java.io.FileNotFoundException
import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Of the constructor dependencies, only storageUtils, cacheProvider and authSession are internal
 * rather than private, so other code in this module can read them through the repository.
 */
class PrenlyRepository(
    private val issueCacheProvider: RepositoryIssueCacheProvider,
    internal val storageUtils: RepositoryStorageUtilsProvider,
    private val analytics: ReaderAnalyticsProvider,
    private val eventBusProvider: RepositoryEventBusProvider,
    internal val cacheProvider: RepositoryCacheProvider,
    private val apiProvider: PrenlyApiProvider,
    internal val authSession: SessionManager,
    private val titleStorageUtils: RepositoryTitleStorageUtilsProvider,
    private val settingsStore: SettingsStore,
    private val notificationPermissions: NotificationPermissions
) : Repository {

    /**
     * A getter, not a stored value: restApi.value is re-read on each access, so every call uses
     * whichever client the provider holds at that moment.
     */
    private val api: PrenlyRestApiImpl get() = apiProvider.restApi.value
    /**
     * Built once, when the repository is constructed, from the configuration flow's value at that
     * moment; unlike api, it is not re-read later.
     */
    internal val apiClientHolder: ApiClientHolder =
        ApiClientHolder.getOrCreate(ApiConfigurationProvider(apiProvider.apiConfigFlow.value))

    /**
     * Starts empty, so observers that subscribe before the first notifyUserInfoChanged receive
     * nothing until then; afterwards each new observer immediately gets the latest value.
     */
    private val userInfoSubject = BehaviorSubject.create<UserWithLoginStatus>()

    /**
     * Runs synchronously on the caller's thread. On success the block converts the raw result, and
     * an exception thrown by the block is logged and returned as a failure. On an error the side
     * effects run in a fixed order: local logout, the no-internet event, then analytics. Unlike
     * runEmpty it never retries.
     */
    private fun <T> run(
        request: RequestWithResult<T>
    ): DataResult<T> {
        // Only the block is inside the try below, so an exception thrown by the source itself
        // propagates to the caller rather than becoming a failure.
        val result = request.source()

        return if (result.error == null) {
            try { DataResult.success(request.block(result)) }
            catch (e: Exception) { Timber.e(e); DataResult.failure(e) }
        } else {
            // The session is cleared before handleError runs, so by the time the invalid-token
            // analytics event fires, the local login is already gone.
            if (result.error == UnauthorizedError) {
                authSession.logoutLocally()
            }
            // Only a connection error caused by FileNotFoundException posts the no-internet event;
            // other connection errors just produce a failure.
            if (result.error is NoConnectionError &&
                result.error.cause is FileNotFoundException
            ) {
                eventBusProvider.postNoInternetConnection()
            }
            handleError(result.error)
            // The !! cannot throw here, because this branch is only reached when error is
            // non-null.
            DataResult.failure(result.error!!.toException())
        }
    }

    /**
     * Same flow as run, for calls without a result value. When retry is true, an unauthorized
     * error logs out locally and calls itself once with retry false, so there is at most one
     * retry. That early return skips handleError and onError for the first failure. If the second
     * attempt is also unauthorized, it logs out again and then falls through to analytics and
     * onError.
     */
    private fun runEmpty(
        request: RequestWithEmptyResponse,
        retry: Boolean
    ): ApiEmptyResponse {
        val result = request.source()

        return if (result.error == null) {
            try { request.block(result); ApiEmptyResponse.success() }
            catch (e: Exception) { Timber.e(e); ApiEmptyResponse.failure(e) }
        } else {
            if (result.error == UnauthorizedError) {
                authSession.logoutLocally()
                // Retry once without the rejected token
                if (retry) {
                    return runEmpty(request, false)
                }
            }
            if (result.error is NoConnectionError &&
                result.error.cause is FileNotFoundException
            ) {
                eventBusProvider.postNoInternetConnection()
            }
            handleError(result.error)
            // The optional callback fires only for errors reported by the source, after analytics;
            // an exception thrown by the block never reaches it.
            request.onError?.invoke(result.error)
            ApiEmptyResponse.failure(result.error!!.toException())
        }
    }

    /**
     * The safe cast turns a null or non-ApiError value into null, which falls to the else branch,
     * so only these two error kinds produce analytics.
     */
    private fun handleError(error: Any?) {
        when (val apiError = error as? ApiError) {
            UnauthorizedError -> analytics.apiTokenInvalid()
            is PurchaseValidationError -> analytics.purchaseValidationFailed(apiError.value)
            else -> {}
        }
    }

    /**
     * Pattern shared by the stream methods below: map the response with a mapper, compose the
     * shared transformer, and subscribeOn IO, so the request runs on the IO scheduler only once
     * the caller subscribes.
     */
    override fun addFavorites(titleId: Int) =
        api.addFavorites(titleId).map(ResponseMappers.addFavorites)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * AuthTokenConsumer sees each raw response before the transformer does. There is no
     * subscribeOn, and blockingFirst holds the calling thread until the first item arrives.
     */
    override fun authenticate(username: String, password: String, ask_polite: Boolean): ApiEmptyResponse =
        api.authenticateUsername(username, password, ask_polite)
            .doOnNext(AuthTokenConsumer(this))
            .compose(ApiEmptyResponseTransformer(eventBusProvider, authSession, analytics)).blockingFirst()

    /**
     * Blocks the calling thread. requestUserInfo runs the same stream inside Dispatchers.IO
     * instead.
     */
    override fun blockingRequestUserInfo(): ApiEmptyResponse =
        userInfo().blockingFirst()

    override fun checkAccess(issueId: String?) =
        api.checkAccess(issueId).map(AccessMappers.checkAccess)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun clearContextTokenData() {
        api.clearContextTokenInfo()
    }

    /**
     * Has no subscribeOn, so the thread is decided by whichever caller blocks on it.
     */
    private fun userInfo() =
        api.getUserDetails().map(UserInfoMapper(this))
            .compose(ApiEmptyResponseTransformer(eventBusProvider, authSession, analytics))

    override fun getArticleAudio(issueId: String, articleId: Int) =
        api.getArticleAudio(issueId, articleId).map(AudioMappers.articleAudio)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * Returns null when nothing is stored. If parsing fails, the raw JSON is logged and the stored
     * file is deleted, so later calls find nothing and return null without parsing again. The
     * .auth access applies to the result of the try/catch.
     */
    override fun getAuthModule() =
        storageUtils.readStoredAppConfig()?.let {
            try { Json.defaultJson.decodeFromString(AppConfigurationStorage.serializer(), it).toAppConfig() }
            catch (e: Exception) {
                Timber.e("Couldn't parse stored appConfig, removing the file. Json content: $it")
                storageUtils.clearStoredAppConfig()
                null
            }?.auth
        }

    override fun getPodcast(podcastSlug: String) =
        api.requestPodcast(podcastSlug).map(PodcastMappers.podcast)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun getPodcastEpisode(podcastSlug: String, episodeSlug: String) =
        api.requestPodcastEpisode(podcastSlug, episodeSlug).map(PodcastEpisodeMappers.podcastEpisode)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun getPodcastEpisodeAudio(podcastSlug: String, episodeSlug: String) =
        api.requestPodcastEpisodeAudio(podcastSlug, episodeSlug).map(PodcastEpisodeAudioMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun getPodcastEpisodes(podcastSlug: String, limit: Int, offset: Int) =
        api.requestPodcastEpisodes(podcastSlug, limit, offset).map(PodcastEpisodesMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun getPodcasts() =
        api.requestPodcasts().map(PodcastsMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun getStartPageComponentArticles(componentId: Int) =
        api.getStartPageComponentArticles(componentId).map(ComponentArticlesMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun getStartPagePodcastEpisodes(componentId: Int) =
        api.requestStartPagePodcastEpisode(componentId).map(StartPageEpisodesMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * Same blocking token flow as authenticate, but starting from an authorization code.
     */
    override fun getTokenByAuthorizationCode(authorizationCode: String, redirectUri: String?): ApiEmptyResponse =
        api.authenticateAuthorizationCode(authorizationCode, redirectUri)
            .doOnNext(AuthTokenConsumer(this))
            .compose(ApiEmptyResponseTransformer(eventBusProvider, authSession, analytics)).blockingFirst()

    /**
     * There is no mapper, so the raw API response goes straight into the transformer.
     */
    override fun getUserDataJwt() =
        api.getUserDataJwt()
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun logout() =
        api.logout().map(LogoutMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * Publishes to every observer of observeUserInfo; the loggedIn flag travels with the user so
     * observers can tell a valid login from a stale one.
     */
    override fun notifyUserInfoChanged(user: User, loggedIn: Boolean) {
        userInfoSubject.onNext(UserWithLoginStatus(user, loggedIn))
    }

    /**
     * hide() keeps callers from casting back to the subject and pushing values themselves; they
     * can only observe.
     */
    override fun observeUserInfo() =
        userInfoSubject.hide()

    /**
     * The executor is cast to ThreadPoolExecutor, so any other executor type throws
     * ClassCastException here. The Future that submit returns is dropped, so the caller sees
     * neither completion nor any exception thrown by the runnable.
     */
    override fun postImmediateRequest(runnable: Runnable) {
        (RequestExecutors.getInstance().immediateExecutor as ThreadPoolExecutor).submit(runnable)
    }

    /**
     * Identical to postImmediateRequest except for which executor receives the runnable.
     */
    override fun postRequest(runnable: Runnable) {
        (RequestExecutors.getInstance().requestExecutor as ThreadPoolExecutor).submit(runnable)
    }

    override fun removeFavorites(titleId: Int) =
        api.removeFavorites(titleId).map(RemoveFavoritesMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * This and requestArticleWithDocument build the same ArticleSource and differ only in its last
     * argument and in the block that turns the result into the article list.
     */
    override fun requestArticle(issueId: String, articleIds: MutableCollection<Int>, backgroundCall: Boolean): DataResult<MutableList<Article>> =
        run(RequestWithResult(ArticleSource(this, issueId, articleIds, backgroundCall, 0), SharedResultBlock(27)))

    override fun requestArticleWithDocument(issueId: String, articleIds: MutableCollection<Int>, backgroundCall: Boolean): DataResult<MutableList<Article>> =
        run(RequestWithResult(ArticleSource(this, issueId, articleIds, backgroundCall, 1), ResultBlock(0)))

    override fun requestBundleToken(issueIdentifier: IssueIdentifier?, prevBundleToken: String?, backgroundCall: Boolean): DataResult<BundleResponse> =
        run(RequestWithResult(BundleTokenSource(this, issueIdentifier, prevBundleToken), SharedResultBlock(28)))

    /**
     * The nullable id list is wrapped as is and handed to CommaSeparatedList.
     */
    override fun requestCarouselIssues(
        titleIds: MutableList<Int>?, numberOfDays: Int, startDay: Int, countIssuesPerTitle: Boolean
    ) = api.getCarouselIssues(CommaSeparatedList(titleIds), numberOfDays, startDay, countIssuesPerTitle)
        .map(CarouselIssuesMapper.INSTANCE)
        .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())


    /**
     * Cache first: any non-null cached value, even an empty string, is returned as success without
     * a network call. Only a null cache value triggers the request.
     */
    override fun requestCustomStrings(): DataResult<String?> {
        val cstrings = cacheProvider.customStrings
            ?: return run(RequestWithResult(RepositorySource(this, 1), RepositoryResultBlock(this, 0)))
        return DataResult.success(cstrings)
    }

    /**
     * Each domain Duration is reduced to its offset when converted to the API's own Duration type.
     */
    override fun requestHistoricalIssues(titleId: Int, durations: List<Duration>, limit: Int) =
        api.getHistoricalIssues(titleId, durations.map { se.synenia.prenlyapi.api.model.request.Duration.offset(it.offset) })
            .map(HistoricalIssuesMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * The explicit type argument fixes the stream's element type as a nullable
     * TitleInterstitialAd.
     */
    override fun requestInterstitialAds(titleId: Int) =
        api.getAllActiveAds(titleId).map(InterstitialAdsMapper(titleId))
            .compose(ApiResponseTransformer<TitleInterstitialAd?>(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * The identifier is captured into the block so that result conversion has it alongside the
     * response.
     */
    override fun requestIssue(issueIdentifier: IssueIdentifier, backgroundCall: Boolean): DataResult<Issue> =
        run(RequestWithResult(IssueSource(this, issueIdentifier, backgroundCall), CapturedResultBlock(1, issueIdentifier)))

    /**
     * The API call receives toDate before fromDate, the reverse of this method's parameter order.
     */
    override fun requestIssueCollection(
        titleIds: MutableList<Int>, limit: Int, offset: Int, fromDate: LocalDate?, toDate: LocalDate?
    ) = api.requestIssueCollection(CommaSeparatedList(titleIds), limit, offset, toDate, fromDate)
        .map(IssueCollectionMapper.INSTANCE)
        .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * The !! is evaluated when this method is called, before any stream exists, so an identifier
     * without an issueId throws immediately rather than producing a stream error.
     */
    override fun requestIssueMetadata(issueIdentifier: IssueIdentifier) =
        api.requestIssueMetadata(issueIdentifier.issueId!!).map(IssueMetadataMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun requestIssues(titleId: Int, issueIds: MutableList<String>) =
        api.requestIssues(titleId, CommaSeparatedList(issueIds)).map(IssuesMapper.INSTANCE)
            .compose(ApiResponseTransformer<MutableList<IssueInfo>?>(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun requestLatestIssues(titleId: Int, limit: Int) =
        api.requestLatestIssues(titleId, limit).map(LatestIssuesMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    override fun requestSupportCode(deviceInfo: Map<String, Any>): DataResult<SupportCodeResponse> =
        run(RequestWithResult(ParameterSource(11, this, deviceInfo), ResultBlock(1)))

    /**
     * Only the titleId is sent to the server; the full identifier goes to the mapper.
     */
    override fun requestTemplateInfo(identifier: IssueIdentifier, templateNames: MutableList<String>, backgroundCall: Boolean) =
        api.requestTemplateInfo(identifier.titleId, CommaSeparatedList(templateNames)).map(TemplateInfoMapper(identifier))
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * titles may be null; it is captured into the block as given.
     */
    override fun requestTitleGroups(titles: MutableList<Title>?): DataResult<MutableList<TitleGroup>> =
        run(RequestWithResult(RepositorySource(this, 0), CapturedResultBlock(2, titles)))

    override fun requestTitleTransferList() =
        api.requestTitleTransferList().map(TitleTransferListMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())


    /**
     * Of the request parameters, only preferredTitleId reaches the API.
     */
    override fun requestTitles(params: TitlesRequestParams) =
        api.requestTitles(params.preferredTitleId).map(TitlesMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * The blocking wait happens on a Dispatchers.IO thread, so the coroutine suspends instead of
     * blocking the caller's thread.
     */
    override suspend fun requestUserInfo(
    ): ApiEmptyResponse {
        return withContext(Dispatchers.IO) { userInfo().blockingFirst() }
    }

    /**
     * Unlike the other list parameters in this class, enabledTitles is passed directly rather than
     * wrapped in CommaSeparatedList.
     */
    override fun searchArchiveItems(enabledTitles: MutableList<Int>, queryText: String, limit: Int, offset: Int, fromDate: LocalDate?, toDate: LocalDate?) =
        api.searchArchiveItems(enabledTitles, queryText, limit, offset, fromDate, toDate).map(ArchiveItemsMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * Lazy: SendReportAction runs only when the Completable is subscribed, and then on the IO
     * scheduler. The overload taking an id runs synchronously instead.
     */
    override fun sendReport() =
        Completable.fromAction(SendReportAction(this)).subscribeOn(Schedulers.io())

    /**
     * Synchronous, through run; this and shareSpread differ only in their source and in the
     * variant of RepositoryResultBlock.
     */
    override fun shareArticle(issueId: String, articleId: Int) =
        run(RequestWithResult(ShareArticleSource(this, issueId, articleId), RepositoryResultBlock(this, 1)))

    override fun shareSpread(spreadId: Int) =
        run(RequestWithResult(ShareSpreadSource(this, spreadId), RepositoryResultBlock(this, 2)))

    override fun transferFavorites() =
        api.transferFavorites().map(TransferredFavoritesMapper.INSTANCE)
            .compose(ApiResponseTransformer(eventBusProvider, authSession, analytics)).subscribeOn(Schedulers.io())

    /**
     * Blocks the calling thread, with no mapping step between the token call and the transformer.
     */
    override fun userTokenValid(): ApiEmptyResponse =
        api.authenticateToken().compose(ApiEmptyResponseTransformer(eventBusProvider, authSession, analytics)).blockingFirst()

    /**
     * retry is false, so an unauthorized response logs out and fails at once. A
     * PurchaseValidationError is passed on to analytics by handleError.
     */
    override fun validatePurchase(purchase: PurchaseValidationParams) =
        runEmpty(RequestWithEmptyResponse(ParameterSource(10, this, purchase), SharedResultBlock(29)), false)

    /**
     * Notifications count as enabled only when the user has switched them on and the system
     * permission is granted; null offline titles are dropped. retry is true, so an unauthorized
     * response gets one retry after local logout.
     */
    override fun sendReport(firebaseInstanceId: String): ApiEmptyResponse {
        val notificationsEnabled =
            storageUtils.getNotificationsActivatedByUser() && notificationPermissions.hasNotificationsPermission()
        val offlineTitles = storageUtils.downloadOfflineTitles.filterNotNull()
        return runEmpty(
            RequestWithEmptyResponse(
                ReportSource(this, firebaseInstanceId, notificationsEnabled, offlineTitles),
                ResultBlock(2)
            ),
            true
        )
    }

    companion object {
        private var instance: PrenlyRepository? = null
    }

}
