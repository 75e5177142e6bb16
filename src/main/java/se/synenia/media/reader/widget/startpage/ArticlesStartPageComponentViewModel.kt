/*
 * Builds the display state for a start page block of articles and turns taps on its items into
 * audio player actions. The component's article list, the player state and the set of issues being
 * opened are combined into one map of item data keyed by article id, which is published through
 * LiveData on the main thread. The play and queue actions read the latest Success state and make
 * sure the owning issue is available through IssueSource, which wraps the lazy issue fetch
 * callback in an Observable. They then call PlayerStateHolder. Each action keeps its own
 * Disposable and disposes the previous one before starting again, and onCleared disposes all four.
 */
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

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function3
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import unnamed.PlayerState

class ArticlesStartPageComponentViewModel: ViewModel() {
    /**
     * Latest state: click handlers use it as their baseline and do nothing unless it is a Success,
     * and it is written with value, so every write must happen on the main thread.
     */
    private val uiState = MutableLiveData<ArticlesStartPageComponentUiState>()
    private var articlesSubscription: Disposable? = null
    private var playIssueSubscription: Disposable? = null
    private var queueArticleSubscription: Disposable? = null

    /**
     * Lazy, so the repository is only obtained when init first builds the articles flow.
     */
    private val configRepository by lazy { ConfigurationRepositoryFactory.getRepo() }

    private var queueAllArticlesSubscription: Disposable? = null

    /**
     * Thrown inside doOnNext in queueAllArticles, so the first Error status ends the whole chain
     * and reaches its error handler, which clears isQueuing.
     */
    private class NoAccessToTheIssueException : Exception()

    /**
     * Success is the only status after which IssueSource completes the stream; Error and Restarted
     * leave it open for further emissions.
     */
    sealed class IssueOpeningStatus {
        data class Success(val issue: Issue): IssueOpeningStatus()
        object Error: IssueOpeningStatus()
        object Restarted: IssueOpeningStatus()
    }

    /**
     * A new IssueSource per call gives every subscription its own emitter, and subscribeOn(io)
     * moves the fetch request off the main thread; callers switch back with observeOn before
     * touching state.
     */
    private fun ensureIssue(issueIdentifier: IssueIdentifier): Observable<IssueOpeningStatus> {
        val issueEmitter = IssueSource(issueIdentifier)
        return Observable.create(issueEmitter)
            .subscribeOn(Schedulers.io())
    }

    class IssueSource(private val issueIdentifier: IssueIdentifier): ObservableOnSubscribe<IssueOpeningStatus>,
        FetchIssueLazyJob.Callback {
        /**
         * Stays null until subscribe runs, so callbacks arriving earlier are dropped by the safe
         * calls.
         */
        private var emitter: ObservableEmitter<IssueOpeningStatus>? = null

        override fun subscribe(emitter: ObservableEmitter<IssueOpeningStatus>) {
            this.emitter = emitter
            fetchIssue()
        }

        private fun fetchIssue() {
            IssueDownloadService.fetchIssueLazily(issueIdentifier, this)
        }

        override fun onFail() {
            emitter?.onNext(IssueOpeningStatus.Error)
        }

        /**
         * Completing after Success ends this stream, which is what lets concatMap in
         * queueAllArticles move on to the next issue group.
         */
        override fun onIssueReady(issue: Issue) {
            emitter?.onNext(IssueOpeningStatus.Success(issue))
            emitter?.onComplete()
        }

        /**
         * Emits Restarted and then asks again with the same callback, so one subscriber can see
         * Restarted several times before Success or Error.
         */
        override fun restart() {
            emitter?.onNext(IssueOpeningStatus.Restarted)
            fetchIssue()
        }
    }

    fun init(componentId: Int) {
        // Starts with true and only loads the articles while the config flow reports true
        val articlesFlow = Observable.concat(Observable.just(true), configRepository.configurationFetched.hide())
            .filter { it: Boolean -> it }
            .switchMap { _: Boolean ->
                RepositoryFactory.obtainRepo().getStartPageComponentArticles(componentId)
            }

        // Player state decides the playing and in-queue flags of every item, so each player change
        // rebuilds the whole state.
        val playerFlow = PlayerStateHolder.getPlayerState()
        val issueOpeningFlow = IssueDownloadService.issueOpenInProgressFlow

        // combineLatest waits until every source has emitted once; prefixing the opening flow with
        // an empty set means the first state does not wait for an issue to start opening.
        articlesSubscription = Observable.combineLatest(
            articlesFlow,
            playerFlow,
            Observable.concat(Observable.just<Set<OpeningIssue>>(emptySet()), issueOpeningFlow),
            Function3<DataResult<ArticlesComponentData>, PlayerState, Set<OpeningIssue>, ArticlesStartPageComponentUiState> { articleResult, playerState, issuesCurrentlyBeingOpen ->
                if (articleResult.indicatesSuccess()) {
                    // The list order here becomes the key order of the map built below, which
                    // later decides the order of queueAllArticles.
                    val articles = articleResult.data.articles
                    val articleItems = articles.map { article ->
                        val issueIdentifier = IssueIdentifier(article.titleId, article.issueId)
                        val audio = article.audio
                        val isPlaying =
                            playerState.isPlayingSame(issueIdentifier.issueId, article.id)
                        val isInQueue =
                            playerState.queue.isArticleInTheQueue(article.issueId, article.id)
                        // True when any issue being opened targets this article id.
                        val isLoading = isArticleBeingOpen(article.id.toInt(), issuesCurrentlyBeingOpen)
                        ArticlesStartPageComponentAdapter.ArticleItemData(
                            article.id,
                            issueIdentifier,
                            article.sectionName ?: "",
                            article.pageNumber,
                            audio?.duration,
                            article.headline,
                            article.excerpt,
                            article.thumbnail?.let { IssueMediaThumbnail(issueIdentifier, it) },
                            article.hasAudio,
                            isPlaying,
                            isInQueue,
                            isLoading,
                            false,
                        )
                    }

                    // Rebuilding resets isQueuing to false, so a queue-all in progress is cleared
                    // by the next emission of any source, for example the player change caused by
                    // playItemsBatch; duplicate article ids keep the last item.
                    ArticlesStartPageComponentUiState.Success(
                        articleItems.associateBy { it.articleId },
                        isQueuing = false,
                    )
                } else {
                    // A failed result replaces the whole list, so the click handlers return early
                    // until the next success.
                    ArticlesStartPageComponentUiState.Error
                }
            }).observeOn(AndroidSchedulers.mainThread())
            .subscribe { uiState.value = it }
    }

    fun playArticleClicked(articleId: Long) {
        val previousUiState = uiState.value as? ArticlesStartPageComponentUiState.Success
            ?: return

        val articleData = previousUiState.articleItemData[articleId]
            ?: return
        val issueIdentifier = articleData.issueIdentifier

        // Marked loading before branching, including on the pause path; the flag is reset by the
        // next rebuild from the combined flows.
        updateArticleAudioLoadingState(previousUiState, articleId, loading = true)

        // Disposing first stops an earlier tap's issue opening from starting playback after this
        // newer tap.
        playIssueSubscription?.dispose()

        // Uses the playing flag from the last combined state, so a tap on the playing article
        // pauses instead of restarting it.
        if (articleData.isPlaying) {
            PlayerStateHolder.pause()
        } else {
            playIssueSubscription = ensureIssue(issueIdentifier)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        when (it) {
                            is IssueOpeningStatus.Success -> {
                                val audioIssue = it.issue
                                val articleItem =
                                    audioIssue.getArticleInfo(articleId.toInt())
                                PlayerStateHolder.startOrResume(audioIssue, articleItem!!)
                            }

                            is IssueOpeningStatus.Error -> {
                                // Uses the current state rather than previousUiState, so changes
                                // made since the tap are kept while only this item's loading flag
                                // is cleared.
                                successOrNull(uiState.value)
                                    ?.let { updateArticleAudioLoadingState(it, articleId, false) }
                            }

                            is IssueOpeningStatus.Restarted -> {
                                // A restarted fetch puts the spinner back in case it was cleared
                                // in the meantime.
                                successOrNull(uiState.value)
                                    ?.let { updateArticleAudioLoadingState(it, articleId, true) }
                            }
                        }
                    },
                    {
                        Timber.e(it)
                    }
                )
        }
    }

    fun queueAllArticles() {
        val previousUiState = uiState.value as? ArticlesStartPageComponentUiState.Success
            ?: return
        queueAllArticlesSubscription?.dispose()

        uiState.value = previousUiState.copy(isQueuing = true)
        // Groups by issue id so each issue is fetched once; for example articles A and B of issue
        // 5 and C of issue 7 give two groups, [A, B] then [C], in first-seen order.
        val allArticles =
            successOrNull(uiState.value)?.articleItemData?.values?.groupBy { it.issueIdentifier.issueId }
                ?.entries
                ?: emptyList()

        val articleGroups = Observable.fromIterable(allArticles)
        // The groups are opened one after another, so queue order follows group order.
        val issueOpenings = articleGroups.concatMap { groupedArticles ->
            val issueIdentifier = groupedArticles.value[0].issueIdentifier
            ensureIssue(issueIdentifier)
                .map {
                    // Pairs each status with its group so the queue items can be built from the
                    // opened issue.
                    Pair(it, groupedArticles.value)
                }
        }

        val checkedOpenings = issueOpenings
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Any Error aborts the whole batch, so nothing is queued, not even articles of
                // issues that opened.
                if(it.first is IssueOpeningStatus.Error){
                    throw NoAccessToTheIssueException()
                }
            }

        // Collects all openings into one list
        queueAllArticlesSubscription =
            checkedOpenings.toList()
                .subscribe({ allArticlesEnsureList ->
                    val items = mutableListOf<PlayerStateHolder.QueueItemData>()
                    // Restarted statuses pass the check above and are dropped here, leaving one
                    // Success per group.
                    val successfullyLoadedEnsures =
                        allArticlesEnsureList.filter { it.first is IssueOpeningStatus.Success }
                    successfullyLoadedEnsures.forEach { ensureIssue ->
                        val issue = (ensureIssue.first as IssueOpeningStatus.Success).issue
                        ensureIssue.second.forEach { article ->
                            items.add(PlayerStateHolder.QueueItemData(issue, article.articleId.toInt(), article.headline))
                        }
                    }
                    // All items go to the player in one call; isQueuing is left for the next
                    // rebuild to clear.
                    PlayerStateHolder.playItemsBatch(items)
                }, {
                    // Restores the state from before the tap with isQueuing off, discarding
                    // changes made since then.
                    uiState.value = previousUiState.copy(isQueuing = false)
                    Timber.e(it)
                })
    }

    fun queueArticleClicked(articleId: Long) {
        val previousUiState = uiState.value as? ArticlesStartPageComponentUiState.Success
            ?: return

        val articleData = previousUiState.articleItemData[articleId]
            ?: return
        val issueIdentifier = articleData.issueIdentifier
        queueArticleSubscription?.dispose()

        // Asks the player directly instead of using the cached isInQueue flag, so the tap toggles
        // against the player's current queue.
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
            // Not in the queue yet, so the issue must be opened before its article can be added.
            queueArticleSubscription = ensureIssue(issueIdentifier)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        when (it) {
                            is IssueOpeningStatus.Success -> {
                                val audioIssue = it.issue
                                val articleItem =
                                    audioIssue.getArticleInfo(articleId.toInt())
                                PlayerStateHolder.addItemToQueue(
                                    audioIssue,
                                    articleItem!!.id,
                                    articleItem.headline!!
                                )
                            }

                            is IssueOpeningStatus.Error -> {
                            }

                            is IssueOpeningStatus.Restarted -> {
                                // Only the spinner is set here; no branch of this handler clears
                                // it afterwards.
                                successOrNull(uiState.value)
                                    ?.let { updateArticleAudioLoadingState(it, articleId, true) }
                            }
                        }
                    },
                    {
                        Timber.e(it)
                    }
                )
        }
    }

    fun openArticleClicked(issueIdentifier: IssueIdentifier, articleId: Long) {
        // Opens the issue at the given article without checking the current state.
        IssueDownloadService.forIssue(issueIdentifier).setArticleId(articleId.toInt()).open()
    }

    /**
     * Exposed as read-only LiveData so only this class writes the state.
     */
    fun uiState(): LiveData<ArticlesStartPageComponentUiState> = uiState

    private fun isArticleBeingOpen(id: Int, issuesCurrentlyBeingOpen: Set<OpeningIssue>): Boolean {
        // Both ids are compared as Long.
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
        // An id missing from the map is ignored, for example when a rebuild dropped the article
        // after the tap.
        if (uiState.articleItemData.containsKey(articleId)) {
            val articleItem = uiState.articleItemData[articleId]
            // Returning when the flag already matches avoids a redundant LiveData emission.
            if (articleItem?.isAudioLoading == loading) {
                return
            }

            articleItem?.copy(isAudioLoading = loading)?.let {
                // Copies the map so the earlier Success object stays unchanged and the new state
                // replaces it as a whole.
                uiState.articleItemData.toMutableMap()
                    .apply { set(articleId, it) }
                    .also { this@ArticlesStartPageComponentViewModel.uiState.value = uiState.copy(articleItemData = it) }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing every subscription stops late callbacks from writing to uiState or driving the
        // player once the ViewModel is gone.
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
