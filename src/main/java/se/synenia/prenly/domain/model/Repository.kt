/*
 * Declares the contract that callers use to reach remote content and user state, split between
 * requests that stream their result and calls that hand back a DataResult or ApiEmptyResponse on
 * return. Several content calls take a backgroundCall flag together with an IssueIdentifier or an
 * issue id string. Paged queries take a limit and an offset, and some also take optional LocalDate
 * bounds. postRequest and postImmediateRequest accept work as a Runnable and return nothing.
 */
package se.synenia.prenly.domain.model

import org.joda.time.LocalDate
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.archive.ArchiveSearchResult
import se.synenia.prenly.domain.model.net.ApiEmptyResponse
import se.synenia.prenly.domain.model.net.DataResult
import se.synenia.prenly.domain.model.net.jsonrpc.TitlesRequestParams
import se.synenia.prenly.domain.model.startpage.ArticlesComponentData
import se.synenia.prenly.domain.response.EmptyResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * Data access contract for titles, issues, articles, user sessions, archive search, ads and
 * podcasts. Methods returning Observable deliver results through the stream, while those
 * returning DataResult or ApiEmptyResponse directly produce their result before returning.
 */
interface Repository {
    /**
     * Takes a nullable list of Title values and returns TitleGroup results directly rather than
     * through a stream.
     */
    fun requestTitleGroups(titles: MutableList<Title>?): DataResult<MutableList<TitleGroup>>

    fun requestTitles(params: TitlesRequestParams): Observable<DataResult<MutableList<Title>>>

    fun requestTitleTransferList(): Observable<DataResult<FavoriteTransferList>>

    fun transferFavorites(): Observable<DataResult<TransferredFavorites>>

    fun requestLatestIssues(
        titleId: Int,
        limit: Int
    ): Observable<DataResult<MutableList<IssueInfo>>>

    fun requestHistoricalIssues(
        titleId: Int,
        durations: List<Duration>,
        limit: Int
    ): Observable<DataResult<MutableList<IssueInfo>>>

    fun requestCarouselIssues(
        titleIds: MutableList<Int>?,
        numberOfDays: Int,
        startDay: Int,
        countIssuesPerTitle: Boolean
    ): Observable<DataResult<MutableList<IssueInfo>>>

    /**
     * Returns the whole Issue directly, while requestIssueMetadata for the same identifier streams
     * its result.
     */
    fun requestIssue(issueIdentifier: IssueIdentifier, backgroundCall: Boolean): DataResult<Issue>

    fun requestIssueMetadata(issueIdentifier: IssueIdentifier): Observable<DataResult<IssueMetaData>>

    fun getArticleAudio(issueId: String, articleId: Int): Observable<DataResult<ArticleAudio>>

    fun requestArticle(
        issueId: String,
        articleIds: MutableCollection<Int>,
        backgroundCall: Boolean
    ): DataResult<MutableList<Article>>

    fun requestArticleWithDocument(
        issueId: String,
        articleIds: MutableCollection<Int>,
        backgroundCall: Boolean
    ): DataResult<MutableList<Article>>

    fun shareArticle(issueId: String, articleId: Int): DataResult<String?>

    fun shareSpread(spreadId: Int): DataResult<String?>

    /**
     * Both the identifier and the previous bundle token are nullable, so a call can be made
     * without either.
     */
    fun requestBundleToken(
        issueIdentifier: IssueIdentifier?,
        prevBundleToken: String?,
        backgroundCall: Boolean
    ): DataResult<BundleResponse>

    fun requestTemplateInfo(
        identifier: IssueIdentifier,
        templateNames: MutableList<String>,
        backgroundCall: Boolean
    ): Observable<DataResult<MutableList<TemplateInfo>>>

    fun requestIssues(
        titleId: Int,
        issueIds: MutableList<String>
    ): Observable<DataResult<MutableList<IssueInfo>?>>

    /**
     * limit and offset page through the collection for the given titles, and either date bound may
     * be null.
     */
    fun requestIssueCollection(
        titleIds: MutableList<Int>,
        limit: Int,
        offset: Int,
        fromDate: LocalDate?,
        toDate: LocalDate?
    ): Observable<DataResult<IssueCollectionResult>>

    fun addFavorites(titleId: Int): Observable<DataResult<EmptyResponse>>

    fun removeFavorites(titleId: Int): Observable<DataResult<EmptyResponse>>
    fun clearContextTokenData()
    fun getUserDataJwt(): Observable<DataResult<String>>
    fun checkAccess(issueId: String?): Observable<DataResult<EmptyResponse>>
    /**
     * Returns its ApiEmptyResponse directly, as validatePurchase, authenticate and userTokenValid
     * do, instead of through a stream.
     */
    fun getTokenByAuthorizationCode(authorizationCode: String, redirectUri: String?): ApiEmptyResponse
    fun validatePurchase(purchase: PurchaseValidationParams): ApiEmptyResponse
    fun authenticate(username: String, password: String, ask_polite: Boolean): ApiEmptyResponse
    fun logout(): Observable<DataResult<EmptyResponse>>
    fun getAuthModule(): Auth?
    fun blockingRequestUserInfo(): ApiEmptyResponse
    fun notifyUserInfoChanged(user: User, loggedIn: Boolean)
    /**
     * Each element pairs a User with a login status, the same two values that
     * notifyUserInfoChanged accepts.
     */
    fun observeUserInfo(): Observable<UserWithLoginStatus>
    fun userTokenValid(): ApiEmptyResponse
    /**
     * A suspend function with a nullable result, so it must be called from a coroutine and the
     * caller has to handle null.
     */
    suspend fun requestUserInfo(): ApiEmptyResponse?

    fun requestCustomStrings(): DataResult<String?>

    fun requestInterstitialAds(titleId: Int): Observable<DataResult<TitleInterstitialAd?>>

    /**
     * Search is limited to the given title ids, and it pages and bounds by date the same way
     * requestIssueCollection does.
     */
    fun searchArchiveItems(
        enabledTitles: MutableList<Int>,
        queryText: String,
        limit: Int,
        offset: Int,
        fromDate: LocalDate?,
        toDate: LocalDate?
    ): Observable<DataResult<ArchiveSearchResult>>

    /**
     * Two overloads: this one sends a report for the given Firebase instance id and returns its
     * response, the other returns a Completable.
     */
    fun sendReport(firebaseInstanceId: String): ApiEmptyResponse

    fun sendReport(): Completable

    fun requestSupportCode(deviceInfo: Map<String, Any>): DataResult<SupportCodeResponse>

    fun postRequest(runnable: Runnable)
    fun postImmediateRequest(runnable: Runnable)

    fun getPodcasts(): Observable<DataResult<List<Podcast>>>
    fun getPodcast(podcastSlug: String): Observable<DataResult<Podcast>>
    /**
     * The defaults of 20 and 0 are declared here, and Kotlin does not let overriding
     * implementations redeclare them, so every call that omits them gets these values.
     */
    fun getPodcastEpisodes(podcastSlug: String, limit: Int = 20, offset: Int = 0): Observable<DataResult<List<PodcastEpisode>>>
    fun getPodcastEpisode(podcastSlug: String, episodeSlug: String): Observable<DataResult<PodcastEpisode>>
    fun getPodcastEpisodeAudio(podcastSlug: String, episodeSlug: String): Observable<DataResult<PodcastEpisodeAudio>>

    /**
     * Both start page calls are keyed by a component id and stream their result.
     */
    fun getStartPageComponentArticles(componentId: Int): Observable<DataResult<ArticlesComponentData>>
    fun getStartPagePodcastEpisodes(componentId: Int): Observable<DataResult<List<PodcastStartPageEpisode>>>
}
