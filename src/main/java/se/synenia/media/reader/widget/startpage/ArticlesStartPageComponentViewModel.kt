package se.synenia.media.reader.widget.startpage

import se.synenia.media.reader.audio.PlayerStateHolder
import se.synenia.media.reader.audio.isArticleInTheQueue
import se.synenia.media.reader.audio.isPlayingSame
import se.synenia.media.reader.imageloader.IssueMediaThumbnail
import se.synenia.media.reader.job.FetchIssueLazyJob
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.net.DataResult
import se.synenia.prenly.domain.model.startpage.ArticlesComponentData

import unnamed.ai7
import unnamed.bt
import unnamed.cw1
import unnamed.dl2
import unnamed.ex4
import unnamed.fl2
import unnamed.g83
import unnamed.hm4
import unnamed.ho1
import unnamed.i38
import unnamed.ig6
import unnamed.ih6
import unnamed.iv4
import unnamed.iw4
import unnamed.jw4
import unnamed.k18
import unnamed.l34
import unnamed.n65
import unnamed.pv4
import unnamed.re
import unnamed.s04
import unnamed.vv1
import unnamed.yk8
import unnamed.yv4
import unnamed.yy1
import unnamed.zx4

/**
 * The UI state lives in uiState, and each user action keeps its own subscription so that a new
 * click can cancel only the earlier work of the same kind.
 */
class ArticlesStartPageComponentViewModel: i38() {
    private val uiState = hm4<ArticlesStartPageComponentUiState>()
    private var articlesSubscription: ho1? = null
    private var playIssueSubscription: ho1? = null
    private var queueArticleSubscription: ho1? = null

    private val configRepository by lazy { ConfigurationRepositoryFactory.getRepo() }

    private var queueAllArticlesSubscription: ho1? = null

    sealed class IssueOpeningStatus {
        data class Success(val issue: Issue): IssueOpeningStatus()
        object Error: IssueOpeningStatus()
        object Restarted: IssueOpeningStatus()
    }

    private fun ensureIssue(issueIdentifier: IssueIdentifier): iv4<IssueOpeningStatus> {
        val issueEmitter = IssueSource(issueIdentifier)
        return k18(issueEmitter, 1)
            .v(ih6.b)
    }

    /**
     * This adapts the callback-based lazy fetch into a stream. onIssueReady emits Success and then
     * completes. onFail emits Error without completing. restart emits Restarted and fetches again,
     * so a subscriber can see several Restarted values before the final Success.
     */
    class IssueSource(private val issueIdentifier: IssueIdentifier): ex4,
        FetchIssueLazyJob.Callback {
        private var emitter: iw4? = null

        override fun subscribe(emitter: iw4) {
            this.emitter = emitter
            fetchIssue()
        }

        private fun fetchIssue() {
            IssueDownloadService.fetchIssueLazily(issueIdentifier, this)
        }

        override fun onFail() {
            // Callbacks that arrive before subscribe has stored an emitter are dropped.
            emitter?.let { (it as yv4).c(IssueOpeningStatus.Error) }
        }

        override fun onIssueReady(issue: Issue) {
            emitter?.let { (it as yv4).c(IssueOpeningStatus.Success(issue)) }
            emitter?.let { (it as yv4).a() }
        }

        override fun restart() {
            emitter?.let { (it as yv4).c(IssueOpeningStatus.Restarted) }
            // The fetch runs again with this same object as the callback, so the retry reports
            // into the same emitter.
            fetchIssue()
        }
    }

    fun init(componentId: Int) {
        // Starts with true and only loads the articles while the config flow reports true
        val articlesFlow = iv4.j(iv4.o(true), configRepository.x.s())
            .l { it: Boolean -> it }
            .w { _: Boolean ->
                RepositoryFactory.obtainRepo().getStartPageComponentArticles(componentId)
            }

        // The player state feeds each item's isPlaying and isInQueue, so any player change
        // rebuilds every item.
        val playerFlow = PlayerStateHolder.getPlayerState()
        val issueOpeningFlow = IssueDownloadService.issueOpenInProgressFlow

        // The set of issues being opened starts with an initial value, the same way articlesFlow
        // starts with true, so the combined state is emitted before any issue opening is reported.
        articlesSubscription = iv4.g(
            articlesFlow,
            playerFlow,
            iv4.j(iv4.o<Set<OpeningIssue>>(cw1.a), issueOpeningFlow),
            fl2<DataResult<ArticlesComponentData>, bt, Set<OpeningIssue>, ArticlesStartPageComponentUiState> { articleResult, playerState, issuesCurrentlyBeingOpen ->
                if (articleResult.indicatesSuccess()) {
                    val articles = articleResult.data.articles
                    val articleItems = articles.map { article ->
                        val issueIdentifier = IssueIdentifier(article.titleId, article.issueId)
                        val audio = article.audio
                        val isPlaying =
                            isPlayingSame(playerState, issueIdentifier.issueId, article.id)
                        val isInQueue =
                            isArticleInTheQueue(playerState.b, article.issueId, article.id)
                        // An article counts as loading while any opening in progress carries its
                        // article id. The id is narrowed to Int here, so it must fit in an Int to
                        // match.
                        val isLoading = isArticleBeingOpen(article.id.toInt(), issuesCurrentlyBeingOpen)
                        ArticlesStartPageComponentAdapter.ArticleItemData(
                            article.id,
                            issueIdentifier,
                            article.sectionName ?: "",
                            article.pageNumber,
                            audio?.duration,
                            article.headline,
                            article.excerpt,
                            IssueMediaThumbnail(
                                issueIdentifier,
                                article.thumbnail,
                            ),
                            article.hasAudio,
                            isPlaying,
                            isInQueue,
                            isLoading,
                            false,
                        )
                    }

                    // Items are keyed by articleId, so if the list holds the same id twice, only
                    // the last article is kept.
                    ArticlesStartPageComponentUiState.Success(
                        articleItems.associateBy { it.articleId },
                        isQueuing = false,
                    )
                } else {
                    // Any failed article result replaces the whole component with Error, dropping
                    // the items that were shown before.
                    ArticlesStartPageComponentUiState.Error
                }
            }).q(re.a())
            .t(
                { uiState.j(it) },
                yk8.g,
            )
    }

    fun playArticleClicked(articleId: Long) {
        // Clicks are ignored unless a Success state holding this article is shown.
        val previousUiState = uiState.d() as? ArticlesStartPageComponentUiState.Success
            ?: return ai7.i()

        val articleData = previousUiState.articleItemData[articleId]
            ?: return ai7.i()
        val issueIdentifier = articleData.issueIdentifier

        updateArticleAudioLoadingState(previousUiState, articleId, loading = true)

        // Only the latest play click drives the player, because an opening still pending for an
        // earlier click is cancelled here.
        playIssueSubscription?.dispose()

        if (articleData.isPlaying) {
            PlayerStateHolder.pause()
        } else {
            playIssueSubscription = ensureIssue(issueIdentifier)
                .q(re.a())
                .t(
                    {
                        when (it) {
                            is IssueOpeningStatus.Success -> {
                                val audioIssue = it.issue
                                val articleItem =
                                    audioIssue.getArticleInfo(articleId.toInt())
                                // The article is assumed to exist in the opened issue. A null
                                // result throws here.
                                PlayerStateHolder.startOrResume(audioIssue, articleItem!!)
                            }

                            is IssueOpeningStatus.Error -> {
                                // The current state is read here instead of previousUiState,
                                // because the list may have been rebuilt while the issue was
                                // opening.
                                successOrNull(uiState.d())
                                    ?.let { updateArticleAudioLoadingState(it, articleId, false) }
                            }

                            is IssueOpeningStatus.Restarted -> {
                                successOrNull(uiState.d())
                                    ?.let { updateArticleAudioLoadingState(it, articleId, true) }
                            }
                        }
                    },
                    {
                        ai7.f()
                    }
                )
        }
    }

    fun queueAllArticles() {
        val previousUiState = uiState.d() as? ArticlesStartPageComponentUiState.Success
            ?: return
        queueAllArticlesSubscription?.dispose()

        // isQueuing is set before any issue is opened. Only the error path below sets it back to
        // false.
        uiState.j(previousUiState.copy(isQueuing = true))
        // Articles are grouped by issueId so that each issue is opened once, however many of its
        // articles are queued.
        val allArticles =
            successOrNull(uiState.d())?.articleItemData?.values?.groupBy { it.issueIdentifier.issueId }
                ?.entries
                ?: vv1.a

        val articleGroups = k18(allArticles, 4)
        val ensureGroupIssue = dl2 { groupedArticles: Map.Entry<String, List<ArticlesStartPageComponentAdapter.ArticleItemData>> ->
            val issueIdentifier = groupedArticles.value[0].issueIdentifier
            ensureIssue(issueIdentifier)
                .p {
                    n65(it, groupedArticles.value)
                }
        }

        // Opens the issues one after another, a scalar source is mapped directly
        g83.f0(2, "bufferSize")
        // A single known group is mapped directly. Otherwise the groups are opened one after
        // another, so queue order follows group order.
        val issueOpenings: iv4<n65<IssueOpeningStatus, List<ArticlesStartPageComponentAdapter.ArticleItemData>>> =
            if ((articleGroups as Any) is ig6) {
                val group = (articleGroups as ig6).get()
                if (group == null) jw4.a else s04(4, group, ensureGroupIssue)
            } else {
                pv4(2, articleGroups, ensureGroupIssue, yy1.IMMEDIATE)
            }

        val checkedOpenings = issueOpenings
            .q(re.a())
            .k({
                // One issue that cannot be opened aborts the whole batch. Nothing is queued, and
                // the error handler below clears isQueuing.
                if(it.a is IssueOpeningStatus.Error){
                    throw NoAccessToTheIssueException()
                }
            }, yk8.f, yk8.e)

        // Collects all openings into one list
        g83.f0(16, "capacityHint")
        queueAllArticlesSubscription =
            zx4(checkedOpenings)
                .a({ allArticlesEnsureList ->
                    val items = mutableListOf<PlayerStateHolder.QueueItemData>()
                    // Only Success openings add items, so Restarted values that come before them
                    // are skipped.
                    val successfullyLoadedEnsures =
                        allArticlesEnsureList.filter { it.a is IssueOpeningStatus.Success }
                    successfullyLoadedEnsures.forEach { ensureIssue ->
                        val issue = (ensureIssue.a as IssueOpeningStatus.Success).issue
                        ensureIssue.b.forEach { article ->
                            items.add(PlayerStateHolder.QueueItemData(issue, article.articleId.toInt(), article.headline))
                        }
                    }
                    // All articles go to the player in one batch, after every issue has finished
                    // opening.
                    PlayerStateHolder.playItemsBatch(items)
                }, {
                    uiState.j(previousUiState.copy(isQueuing = false))
                    ai7.f()
                })
    }

    fun queueArticleClicked(articleId: Long) {
        val previousUiState = uiState.d() as? ArticlesStartPageComponentUiState.Success
            ?: return ai7.i()

        val articleData = previousUiState.articleItemData[articleId]
            ?: return ai7.i()
        val issueIdentifier = articleData.issueIdentifier
        queueArticleSubscription?.dispose()

        // A click toggles the queue entry: a queued article is removed, and any other article is
        // added. A null issueId throws here.
        if (PlayerStateHolder.isArticleInAudioQueue(
                articleData.articleId,
                articleData.issueIdentifier.issueId!!
            )
        ) {
            PlayerStateHolder.removeItemFromQueueByArticleId(
                articleData.articleId,
                articleData.issueIdentifier.issueId!!
            )
        } else {
            // The previous queue subscription was disposed above, so only the latest click's
            // opening can add to the queue.
            queueArticleSubscription = ensureIssue(issueIdentifier)
                .q(re.a())
                .t(
                    {
                        when (it) {
                            is IssueOpeningStatus.Success -> {
                                val audioIssue = it.issue
                                val articleItem =
                                    audioIssue.getArticleInfo(articleId.toInt())
                                // A null article or a null headline throws here, and nothing is
                                // added.
                                PlayerStateHolder.addItemToQueue(
                                    audioIssue,
                                    articleItem!!.id,
                                    articleItem.headline!!
                                )
                            }

                            is IssueOpeningStatus.Error -> {
                                ai7.e()
                            }

                            is IssueOpeningStatus.Restarted -> {
                                successOrNull(uiState.d())
                                    ?.let { updateArticleAudioLoadingState(it, articleId, true) }
                            }
                        }
                    },
                    {
                        ai7.f()
                    }
                )
        }
    }

    fun openArticleClicked(issueIdentifier: IssueIdentifier, articleId: Long) {
        IssueDownloadService.forIssue(issueIdentifier).setArticleId(articleId.toInt()).open()
    }

    fun uiState(): l34<ArticlesStartPageComponentUiState> = uiState

    private fun isArticleBeingOpen(id: Int, issuesCurrentlyBeingOpen: Set<OpeningIssue>): Boolean {
        // Both sides are widened to Long before they are compared.
        return issuesCurrentlyBeingOpen.any { it.articleId.toLong() == id.toLong() }
    }

    private fun successOrNull(uiState: ArticlesStartPageComponentUiState?): ArticlesStartPageComponentUiState.Success? {
        return uiState as? ArticlesStartPageComponentUiState.Success
    }

    private fun updateArticleAudioLoadingState(
        uiState: ArticlesStartPageComponentUiState.Success,
        articleId: Long,
        loading: Boolean,
    ) {
        // An article id that is not in the current state is ignored.
        if (uiState.articleItemData.containsKey(articleId)) {
            val articleItem = uiState.articleItemData[articleId]
            // The state is left alone when the flag already has the requested value, which avoids
            // emitting an identical state.
            if (articleItem?.isAudioLoading == loading) {
                return
            }

            articleItem?.copy(isAudioLoading = loading)?.let {
                // A copy of the map is changed and a new Success state is emitted, so the earlier
                // state object stays the same.
                uiState.articleItemData.toMutableMap()
                    .apply { set(articleId, it) }
                    .also { this@ArticlesStartPageComponentViewModel.uiState.j(uiState.copy(articleItemData = it)) }
            }
        }
    }

    /**
     * All four subscriptions are disposed, so that no callback can update the state of a cleared
     * view model.
     */
    override fun onCleared() {
        super.onCleared()
        articlesSubscription?.dispose()
        articlesSubscription = null
        playIssueSubscription?.dispose()
        playIssueSubscription = null
        queueArticleSubscription?.dispose()
        queueArticleSubscription = null
        queueAllArticlesSubscription?.dispose()
        queueAllArticlesSubscription = null
    }
}
