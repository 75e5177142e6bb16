package se.synenia.prenly.domain.model

import org.joda.time.LocalDate
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.archive.ArchiveSearchResult
import se.synenia.prenly.domain.model.net.ApiEmptyResponse
import se.synenia.prenly.domain.model.net.DataResult
import se.synenia.prenly.domain.model.net.jsonrpc.TitlesRequestParams
import se.synenia.prenly.domain.model.startpage.ArticlesComponentData
import se.synenia.prenly.domain.response.EmptyResponse
import io.reactivex.rxjava3.core.Completable as CompletableAction
import io.reactivex.rxjava3.core.Observable as ObservableStream

/**
 * Data access contract for titles, issues, articles, user sessions, archive search, ads and
 * podcasts. Methods returning ObservableStream deliver results through the stream, while those
 * returning DataResult or ApiEmptyResponse directly produce their result before returning.
 */
interface Repository {
    fun requestTitleGroups(titles: MutableList<Title>?): DataResult<MutableList<TitleGroup>>

    fun requestTitles(params: TitlesRequestParams): ObservableStream<DataResult<MutableList<Title>>>

    fun requestTitleTransferList(): ObservableStream<DataResult<FavoriteTransferList>>

    fun transferFavorites(): ObservableStream<DataResult<TransferredFavorites>>

    fun requestLatestIssues(
        titleId: Int,
        limit: Int
    ): ObservableStream<DataResult<MutableList<IssueInfo>>>

    fun requestHistoricalIssues(
        titleId: Int,
        durations: List<Duration>,
        limit: Int
    ): ObservableStream<DataResult<MutableList<IssueInfo>>>

    fun requestCarouselIssues(
        titleIds: MutableList<Int>?,
        numberOfDays: Int,
        startDay: Int,
        countIssuesPerTitle: Boolean
    ): ObservableStream<DataResult<MutableList<IssueInfo>>>

    /**
     * backgroundCall is passed alongside the identifier to distinguish requests not driven by the
     * visible screen from user-facing ones.
     */
    fun requestIssue(issueIdentifier: IssueIdentifier, backgroundCall: Boolean): DataResult<Issue>

    fun requestIssueMetadata(issueIdentifier: IssueIdentifier): ObservableStream<DataResult<IssueMetaData>>

    fun getArticleAudio(issueId: String, articleId: Int): ObservableStream<DataResult<ArticleAudio>>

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
     * prevBundleToken is the earlier token for the same issue, if any; both it and the identifier
     * may be null.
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
    ): ObservableStream<DataResult<MutableList<TemplateInfo>>>

    fun requestIssues(
        titleId: Int,
        issueIds: MutableList<String>
    ): ObservableStream<DataResult<MutableList<IssueInfo>?>>

    /**
     * limit and offset page through the collection; null dates leave that side of the date range
     * unbounded.
     */
    fun requestIssueCollection(
        titleIds: MutableList<Int>,
        limit: Int,
        offset: Int,
        fromDate: LocalDate?,
        toDate: LocalDate?
    ): ObservableStream<DataResult<IssueCollectionResult>>

    fun addFavorites(titleId: Int): ObservableStream<DataResult<EmptyResponse>>

    fun removeFavorites(titleId: Int): ObservableStream<DataResult<EmptyResponse>>
    fun clearContextTokenData()
    fun getUserDataJwt(): ObservableStream<DataResult<String>>
    fun checkAccess(issueId: String?): ObservableStream<DataResult<EmptyResponse>>
    /**
     * Exchanges an authorization code for a token; redirectUri may be null when none is sent.
     */
    fun getTokenByAuthorizationCode(authorizationCode: String, redirectUri: String?): ApiEmptyResponse
    fun validatePurchase(purchase: PurchaseValidationParams): ApiEmptyResponse
    fun authenticate(username: String, password: String, ask_polite: Boolean): ApiEmptyResponse
    fun logout(): ObservableStream<DataResult<EmptyResponse>>
    fun getAuthModule(): Auth?
    fun blockingRequestUserInfo(): ApiEmptyResponse
    fun notifyUserInfoChanged(user: User, loggedIn: Boolean)
    fun observeUserInfo(): ObservableStream<UserWithLoginStatus>
    fun userTokenValid(): ApiEmptyResponse
    /**
     * Suspending counterpart of blockingRequestUserInfo, whose result may be null.
     */
    suspend fun requestUserInfo(): ApiEmptyResponse?

    fun requestCustomStrings(): DataResult<String?>

    fun requestInterstitialAds(titleId: Int): ObservableStream<DataResult<TitleInterstitialAd?>>

    /**
     * Only titles in enabledTitles are searched; limit and offset page the results, and null dates
     * leave the range open.
     */
    fun searchArchiveItems(
        enabledTitles: MutableList<Int>,
        queryText: String,
        limit: Int,
        offset: Int,
        fromDate: LocalDate?,
        toDate: LocalDate?
    ): ObservableStream<DataResult<ArchiveSearchResult>>

    /**
     * Two overloads: this one sends a report for the given Firebase instance id and returns its
     * response, the other returns a CompletableAction.
     */
    fun sendReport(firebaseInstanceId: String): ApiEmptyResponse

    fun sendReport(): CompletableAction

    fun requestSupportCode(deviceInfo: Map<String, Any>): DataResult<SupportCodeResponse>

    /**
     * postRequest queues the runnable, whereas postImmediateRequest is the variant for work that
     * should not wait behind queued requests.
     */
    fun postRequest(runnable: Runnable)
    fun postImmediateRequest(runnable: Runnable)

    fun getPodcasts(): ObservableStream<DataResult<List<Podcast>>>
    fun getPodcast(podcastSlug: String): ObservableStream<DataResult<Podcast>>
    /**
     * Defaults fetch the first 20 episodes; raise offset by limit to read the next page.
     */
    fun getPodcastEpisodes(podcastSlug: String, limit: Int = 20, offset: Int = 0): ObservableStream<DataResult<List<PodcastEpisode>>>
    fun getPodcastEpisode(podcastSlug: String, episodeSlug: String): ObservableStream<DataResult<PodcastEpisode>>
    fun getPodcastEpisodeAudio(podcastSlug: String, episodeSlug: String): ObservableStream<DataResult<PodcastEpisodeAudio>>

    fun getStartPageComponentArticles(componentId: Int): ObservableStream<DataResult<ArticlesComponentData>>
    fun getStartPagePodcastEpisodes(componentId: Int): ObservableStream<DataResult<List<PodcastStartPageEpisode>>>
}
