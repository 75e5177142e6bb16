package unnamed

import org.joda.time.LocalDate
import se.synenia.media.reader.database.RepositoryIssueCacheProvider
import se.synenia.media.reader.utils.ReaderAnalyticsProvider
import se.synenia.media.reader.utils.RepositoryCacheProvider
import se.synenia.media.reader.utils.RepositoryEventBusProvider
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider
import se.synenia.media.reader.utils.RepositoryTitleStorageUtilsProvider
import se.synenia.prenly.domain.model.Duration
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.PurchaseValidationParams
import se.synenia.prenly.domain.model.Repository
import se.synenia.prenly.domain.model.User
import se.synenia.prenly.domain.model.UserWithLoginStatus
import se.synenia.prenly.domain.model.net.ApiEmptyResponse
import se.synenia.prenly.domain.model.net.DataResult
import se.synenia.prenly.domain.model.net.jsonrpc.TitlesRequestParams
import se.synenia.prenlyapi.api.PrenlyRestApiImpl
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import java.io.FileNotFoundException
import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.withContext

class PrenlyRepository(
    private val issueCacheProvider: RepositoryIssueCacheProvider,
    private val storageUtils: RepositoryStorageUtilsProvider,
    private val analytics: ReaderAnalyticsProvider,
    private val eventBusProvider: RepositoryEventBusProvider,
    private val cacheProvider: RepositoryCacheProvider,
    private val apiProvider: PrenlyApiProvider,
    private val authSession: SessionManager,
    private val titleStorageUtils: RepositoryTitleStorageUtilsProvider,
    private val settingsStore: SettingsStore,
    private val notificationPermissions: NotificationPermissions
) : Repository {

    /**
     * Read through the provider on every access, so each call uses the provider's current API
     * instance rather than one captured at construction.
     */
    private val api: PrenlyRestApiImpl get() = apiProvider.restApi.value
    /**
     * Built once from the configuration value current at construction; later changes to the
     * configuration flow do not affect this holder.
     */
    private val apiClientHolder: ApiClientHolder =
        ApiClientHolder.getOrCreate(ApiConfigurationProvider(apiProvider.apiConfigFlow.value))

    private val userInfoSubject = f40.z()

    /**
     * Runs a request whose source yields a result with an optional error. Only a null error
     * reaches the block; an exception thrown by the block is logged and returned as a failure
     * rather than propagated.
     */
    private fun <T> run(
        request: RequestWithResult<T>
    ): DataResult<T> {
        val result = request.source()

        return if (result.error == null) {
            try { DataResult.success(request.block(result)) }
            catch (e: Exception) { bi7.a.f(e); DataResult.failure(e) }
        } else {
            // An unauthorized result clears the local session before the error is reported, so
            // later requests are not sent with the rejected token.
            if (result.error == UnauthorizedError) {
                authSession.logoutLocally()
            }
            // The no-connection event is posted only when the underlying cause is a
            // FileNotFoundException; other no-connection causes are still reported through
            // handleError and returned as failures.
            if (result.error is NoConnectionError &&
                result.error.cause is FileNotFoundException
            ) {
                eventBusProvider.postNoInternetConnection()
            }
            handleError(result.error)
            // The error is known to be non-null on this branch, so the assertion cannot throw
            // here.
            DataResult.failure(result.error!!.toException())
        }
    }

    /**
     * Same flow as run, but for requests with no result value. When retry is true, an unauthorized
     * result triggers a single second attempt after the local logout.
     */
    private fun runEmpty(
        request: RequestWithEmptyResponse,
        retry: Boolean
    ): ApiEmptyResponse {
        val result = request.source()

        return if (result.error == null) {
            try { request.block(result); ApiEmptyResponse.success() }
            catch (e: Exception) { bi7.a.f(e); ApiEmptyResponse.failure(e) }
        } else {
            if (result.error == UnauthorizedError) {
                authSession.logoutLocally()
                // Retry once without the rejected token
                if (retry) {
                    // The nested call passes false, so an unauthorized result on the second
                    // attempt falls through to the error path instead of looping; the request
                    // source is read again, so it must be safe to call twice.
                    return runEmpty(request, false)
                }
            }
            if (result.error is NoConnectionError &&
                result.error.cause is FileNotFoundException
            ) {
                eventBusProvider.postNoInternetConnection()
            }
            handleError(result.error)
            // The request's own error callback is invoked after the shared handling, and only on
            // the final failing attempt.
            request.onError?.invoke(result.error)
            ApiEmptyResponse.failure(result.error!!.toException())
        }
    }

    /**
     * Only errors that are ApiError instances are reported to analytics; a null or any other type
     * is ignored.
     */
    private fun handleError(error: Any?) {
        when (val apiError = error as? ApiError) {
            UnauthorizedError -> analytics.apiTokenInvalid()
            is PurchaseValidationError -> analytics.purchaseValidationFailed(apiError.value)
            else -> {}
        }
    }

    override fun addFavorites(titleId: Int) =
        api.addFavorites(titleId).p(ResponseMappers.addFavorites)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun authenticate(username: String, password: String, autoSubscribe: Boolean): ApiEmptyResponse =
        api.authenticateUsername(username, password, autoSubscribe)
            .k(AuthTokenConsumer(this, 0), yk8.f, yk8.e)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 0)).e()

    override fun blockingRequestUserInfo(): ApiEmptyResponse =
        userInfo().e()

    override fun checkAccess(code: String?) =
        api.checkAccess(code).p(AccessMappers.checkAccess)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun clearContextTokenData() {
        api.clearContextTokenInfo()
    }

    private fun userInfo() =
        api.getUserDetails().p(BoundMapper(this, 5))
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 0))

    override fun getArticleAudio(issueId: String, titleId: Int) =
        api.getArticleAudio(issueId, titleId).p(AudioMappers.articleAudio)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    /**
     * A stored config that fails to parse is deleted so it is not parsed again on later calls, and
     * the result is null. A missing stored config also gives null.
     */
    override fun getAuthModule() =
        storageUtils.readStoredAppConfig()?.let {
            try { bg3.a(le3.d).b(AppConfigurationStorage.serializer(), it).toAppConfig() }
            catch (e: Exception) {
                bi7.a.f("Couldn't parse stored appConfig, removing the file. Json content: $it")
                storageUtils.clearStoredAppConfig()
                null
            }?.auth
        }

    override fun getPodcast(podcastSlug: String) =
        api.requestPodcast(podcastSlug).p(PodcastMappers.podcast)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun getPodcastEpisode(podcastSlug: String, episodeSlug: String) =
        api.requestPodcastEpisode(podcastSlug, episodeSlug).p(PodcastEpisodeMappers.podcastEpisode)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun getPodcastEpisodeAudio(podcastSlug: String, episodeSlug: String) =
        api.requestPodcastEpisodeAudio(podcastSlug, episodeSlug).p(PodcastEpisodeAudioMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun getPodcastEpisodes(podcastSlug: String, offset: Int, limit: Int) =
        api.requestPodcastEpisodes(podcastSlug, offset, limit).p(PodcastEpisodesMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun getPodcasts() =
        api.requestPodcasts().p(PodcastsMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun getStartPageComponentArticles(componentId: Int) =
        api.getStartPageComponentArticles(componentId).p(ComponentArticlesMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun getStartPagePodcastEpisodes(componentId: Int) =
        api.requestStartPagePodcastEpisode(componentId).p(StartPageEpisodesMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun getTokenByAuthorizationCode(authorizationCode: String, appleId: String?): ApiEmptyResponse =
        api.authenticateAuthorizationCode(authorizationCode, appleId)
            .k(AuthTokenConsumer(this, 1), yk8.f, yk8.e)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 0)).e()

    override fun getUserDataJwt() =
        api.getUserDataJwt()
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun logout() =
        api.logout().p(LogoutMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    /**
     * Publishes to every observer of observeUserInfo; the validUser flag travels with the user so
     * observers can tell a valid login from a stale one.
     */
    override fun notifyUserInfoChanged(user: User, validUser: Boolean) {
        userInfoSubject.onNext(UserWithLoginStatus(user, validUser))
    }

    override fun observeUserInfo() =
        vw4(userInfoSubject)

    /**
     * Immediate requests go to a separate executor from postRequest, so they are not queued behind
     * ordinary requests.
     */
    override fun postImmediateRequest(request: Runnable) {
        (RequestExecutors.getInstance().immediateExecutor as ThreadPoolExecutor).submit(request)
    }

    override fun postRequest(request: Runnable) {
        (RequestExecutors.getInstance().requestExecutor as ThreadPoolExecutor).submit(request)
    }

    override fun removeFavorites(titleId: Int) =
        api.removeFavorites(titleId).p(RemoveFavoritesMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun requestArticle(issueId: String, articleIds: Collection<Int>, includeNext: Boolean) =
        run(RequestWithResult(ArticleSource(this, issueId, articleIds, includeNext, 0), SharedResultBlock(27)))

    override fun requestArticleWithDocument(issueId: String, articleIds: Collection<Int>, includeNext: Boolean) =
        run(RequestWithResult(ArticleSource(this, issueId, articleIds, includeNext, 1), ResultBlock(0)))

    override fun requestBundleToken(issueIdentifier: IssueIdentifier?, ageVerificationPin: String?, isCustomUser: Boolean) =
        run(RequestWithResult(BundleTokenSource(2, this, issueIdentifier, ageVerificationPin), SharedResultBlock(28)))

    override fun requestCarouselIssues(
        archiveRequest: MutableList<*>?, lastDaysLimit: Int, month: Int, walkthroughs: Boolean
    ) = api.getCarouselIssues(CommaSeparatedList(archiveRequest), lastDaysLimit, month, walkthroughs)
        .p(CarouselIssuesMapper.INSTANCE)
        .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)


    /**
     * Cached custom strings are returned without a network call; only a null cache triggers a
     * request.
     */
    override fun requestCustomStrings(): DataResult<String> {
        val cstrings = cacheProvider.customStrings
            ?: return run(RequestWithResult(RepositorySource(this, 1), RepositoryResultBlock(this, 0)))
        return DataResult.success(cstrings)
    }

    override fun requestHistoricalIssues(titleId: Int, durations: List<Duration>, limit: Int) =
        api.getHistoricalIssues(titleId, durations.map { se.synenia.prenlyapi.api.model.request.Duration.offset(it.offset) })
            .p(HistoricalIssuesMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun requestInterstitialAds(titleId: Int) =
        api.getAllActiveAds(titleId).p(InterstitialAdsMapper(titleId))
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun requestIssue(issueIdentifier: IssueIdentifier, includeArticles: Boolean) =
        run(RequestWithResult(IssueSource(this, issueIdentifier, includeArticles), CapturedResultBlock(1, this, issueIdentifier)))

    /**
     * dateTo is passed before dateFrom to match the parameter order of the API call.
     */
    override fun requestIssueCollection(
        titleIds: MutableList<*>, limit: Int, issueId: Int, dateFrom: LocalDate?, dateTo: LocalDate?
    ) = api.requestIssueCollection(CommaSeparatedList(titleIds), limit, issueId, dateTo, dateFrom)
        .p(IssueCollectionMapper.INSTANCE)
        .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    /**
     * issueId is asserted non-null, so an identifier without an issue id throws here instead of
     * returning a failure.
     */
    override fun requestIssueMetadata(issueIdentifier: IssueIdentifier) =
        api.requestIssueMetadata(issueIdentifier.issueId!!).p(IssueMetadataMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun requestIssues(enableRadarFavorites: Int, issueIds: MutableList<*>) =
        api.requestIssues(enableRadarFavorites, CommaSeparatedList(issueIds)).p(IssuesMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun requestLatestIssues(lastDaysLimit: Int, isWalkthrough: Int) =
        api.requestLatestIssues(lastDaysLimit, isWalkthrough).p(LatestIssuesMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun requestSupportCode(deviceInfo: MutableMap<String?, String?>) =
        run(RequestWithResult(ParameterSource(11, this, deviceInfo), ResultBlock(1)))

    override fun requestTemplateInfo(identifier: IssueIdentifier, templateNames: MutableList<*>, includeAssets: Boolean) =
        api.requestTemplateInfo(identifier.titleId, CommaSeparatedList(templateNames)).p(BoundMapper(identifier, 4))
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun requestTitleGroups(titleIds: MutableList<*>?) =
        run(RequestWithResult(RepositorySource(this, 0), CapturedResultBlock(2, this, titleIds)))

    override fun requestTitleTransferList() =
        api.requestTitleTransferList().p(TitleTransferListMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)


    override fun requestTitles(params: TitlesRequestParams) =
        api.requestTitles(params.preferredTitleId).p(TitlesMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    /**
     * Runs the blocking user info request on the given coroutine context so the caller's thread is
     * not blocked.
     */
    override suspend fun requestUserInfo(
    ): ApiEmptyResponse {
        return withContext(co1.c) { userInfo().e() }
    }

    override fun searchArchiveItems(enabledTitles: MutableList<*>, queryText: String, limit: Int, issueId: Int, dateFrom: LocalDate?, dateTo: LocalDate?) =
        api.searchArchiveItems(enabledTitles, queryText, limit, issueId, dateFrom, dateTo).p(ArchiveItemsMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun sendReport() =
        mt0(SendReportAction(this, 4), 4).h(ih6.b)

    override fun shareArticle(issueId: String, followPage: Int) =
        run(RequestWithResult(ShareArticleSource(this, issueId, followPage), RepositoryResultBlock(this, 1)))

    override fun shareSpread(titleId: Int) =
        run(RequestWithResult(ShareSpreadSource(this, titleId), RepositoryResultBlock(this, 2)))

    override fun transferFavorites() =
        api.transferFavorites().p(TransferFavoritesMapper.INSTANCE)
            .y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 1)).v(ih6.b)

    override fun userTokenValid(): ApiEmptyResponse =
        api.authenticateToken().y(ApiResponseTransformer(eventBusProvider, authSession, analytics, 0)).e()

    /**
     * Purchase validation is not retried after an unauthorized result, unlike sendReport.
     */
    override fun validatePurchase(purchase: PurchaseValidationParams) =
        runEmpty(RequestWithEmptyResponse(ParameterSource(10, this, purchase), SharedResultBlock(29)), false)

    /**
     * Notifications count as enabled only when the user turned them on and the permission is
     * granted. Null entries are dropped from the offline title list before it is sent.
     */
    override fun sendReport(firebaseInstanceId: String): ApiEmptyResponse {
        val notificationsEnabled =
            storageUtils.getNotificationsActivatedByUser() && notificationPermissions.hasNotificationsPermission()
        val offlineTitles = storageUtils.downloadOfflineTitles.filterNotNull()
        // Retry is enabled, so a report rejected as unauthorized is sent once more after the local
        // logout.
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
