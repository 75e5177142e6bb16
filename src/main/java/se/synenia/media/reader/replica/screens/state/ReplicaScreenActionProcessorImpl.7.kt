package se.synenia.media.reader.replica.screens.state

import android.content.Context
import arrow.core.raise.nullable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.koin.core.annotation.Factory
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.syntax.simple.SimpleContext
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.postSideEffect
import se.synenia.media.reader.base.R
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.replica.screens.InterstitialItem
import se.synenia.media.reader.replica.screens.ReplicaAttachmentItem
import se.synenia.media.reader.replica.screens.ReplicaItem
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import se.synenia.media.reader.replica.screens.ReplicaSpreadItem
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase
import se.synenia.media.reader.reporting.Analytics
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.InsertIssue
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media
import se.synenia.prenly.domain.model.ReplicaPage
import se.synenia.prenly.domain.model.Title
import timber.log.Timber

@Factory
class ReplicaScreenActionProcessorImpl(
    private val containerHost: ContainerHost<ReplicaScreenState, ReplicaScreenSideEffect>,
    private val context: Context
) : ReplicaScreenActionProcessor {

    override fun invoke(action: ReplicaScreenAction) {
        containerHost.intent {
            when (action) {
                is ReplicaScreenAction.Init -> process(action)
                is ReplicaScreenAction.OnPageSelected -> process(action)
                is ReplicaScreenAction.OnPageStateIdle -> process(action)
                is ReplicaScreenAction.ShowInterstitialAd -> process(action)
                is ReplicaScreenAction.ShowReplicaIssue -> process(action)
                is ReplicaScreenAction.ShowReplicaSpread -> process(action)
                is ReplicaScreenAction.UpdateArticleId -> process(action)
                else -> Unit
            }
        }
    }

    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
        action: ReplicaScreenAction.UpdateArticleId
    ) {
        // Stops quietly when the screen is not loaded yet
        nullable {
            val loadedState = ensureNotNull(loadedValueOrNull)
            Timber.d("Update article id: $action")
            val newPageItem = withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher because the article lookup may touch storage; a null
                // result ends the nullable block, so no state change or side effect follows.
                ensureNotNull(loadedState.pageItemForArticle(action.articleId))
            }

            // Positions are computed from the state captured before the IO switch, so a state
            // change made meanwhile by another intent is not reflected in them.
            reduceLoadedState { state ->
                state.copy(
                    positions = positionForPageItem(loadedState, newPageItem),
                    articleId = action.articleId
                )
            }

            // Posted only after the reduce, so observers of OnArticleUpdated see the new article
            // id and positions.
            postSideEffect(ReplicaScreenSideEffect.OnArticleUpdated)
        }
    }

    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
        error: DownloadIssueUseCase.Error,
        issueId: IssueIdentifier
    ) {
        // Logs this SimpleSyntax receiver, not the error value.
        Timber.e("Could not download issue $issueId ($this)")
        // A lost connection and any other failure each map to their own message text.
        val message = when (error) {
            is DownloadIssueUseCase.Error.NoNetworkConnection -> context.getString(R.string.toastmsg_request_failed)
            is DownloadIssueUseCase.Error.Fail -> context.getString(R.string.toastmsg_issue_loading_error)
        }
        postSideEffect(ReplicaScreenSideEffect.ShowMessage(message))
    }

    private val SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.loadedValueOrNull: ReplicaScreenState.Loaded?
        get() {
            val loadedState = state as? ReplicaScreenState.Loaded
            return loadedState
        }

    private fun getNewPosition(
        state: ReplicaScreenState.Loaded,
        replicaScreenMode: ReplicaScreenMode,
        initialReplicaItem: ReplicaItem,
        action: ReplicaScreenAction.OnPageSelected
    ): ReplicaScreenAdapterPos {
        return when (initialReplicaItem) {
            is ReplicaPageItem -> {
                state.replicaItemAdapterPosition(
                    replicaScreenMode,
                    initialReplicaItem.issueId,
                    initialReplicaItem.spreadIndex
                )
            }
            is ReplicaSpreadItem -> {
                state.replicaItemAdapterPosition(
                    replicaScreenMode,
                    initialReplicaItem.issueId,
                    initialReplicaItem.pageIndexes.first()
                )
            }
            is ReplicaAttachmentItem -> {
                val issueData = state.data.issuesData.getValue(initialReplicaItem.issueId)
                // Throws if no attachment in this mode has the item's attachmentIndex; the issue
                // must also already be in issuesData, or getValue throws.
                val attachmentItem = issueData.attachments(replicaScreenMode).first {
                    it.attachmentIndex == initialReplicaItem.attachmentIndex
                }
                // Uses the action's current screen mode rather than replicaScreenMode, unlike the
                // other branches.
                state.replicaItemAdapterPosition(
                    action.currentScreenMode,
                    attachmentItem
                )
            }
            is InterstitialItem -> {
                state.initialReplicaPosition(
                    replicaScreenMode,
                    initialReplicaItem
                )
            }
        }
    }

    private fun ReplicaScreenData.IssueData.issueDescription(): CharSequence {
        val spreadCount = this.issue.replicaSpreads.size
        // Counts pages over all spreads, e.g. three spreads of 1, 2 and 2 pages give 5 pages.
        val pageCount = this.issue.replicaSpreads.sumOf { it.pages.size }
        return "`${this.issue.identifier}`. Spreads count: $spreadCount. Pages count: $pageCount"
    }

    private fun SimpleContext<ReplicaScreenState>.loadingState(): ReplicaScreenState {
        return ReplicaScreenState.Loading
    }

    private fun ReplicaScreenState.Loaded.clearPageChanged(): ReplicaScreenState.Loaded {
        return copy(forcePageChangedAnalytics = false)
    }

    private fun thumbnailId(insertIssue: InsertIssue): String {
        val thumbnail: Media? = insertIssue.thumbnail
        // Throws when the insert issue has no thumbnail; callers must only pass inserts with one.
        return thumbnail!!.id
    }

    private fun ReplicaScreenState.Loaded.withPositions(
        newPosition: Map<ReplicaScreenMode, ReplicaScreenPositionData>
    ): ReplicaScreenState {
        return copy(positions = newPosition)
    }

    private fun ReplicaScreenState.Loaded.newPositionsFor(
        initialState: ReplicaScreenState.Loaded,
        issueData: ReplicaScreenData.IssueData
    ): ReplicaScreenState {
        // Moves to the first page item of the issue; throws if the issue has no page items.
        return copy(positions = positionForPageItem(initialState, issueData.pageItems.first()))
    }

    private fun ReplicaScreenState.Loaded.withFetchedIssue(
        issue: Issue,
        pages: List<ReplicaPageItem>,
        spreads: List<ReplicaSpreadItem>,
        ad: TitleInterstitialAd?,
        title: Title?
    ): ReplicaScreenState {
        // Copies the map so the previous state's issuesData stays unchanged; an issue already
        // present under the same identifier is replaced.
        val issuesData = HashMap(data.issuesData)
        issuesData[issue.identifier] = ReplicaScreenData.IssueData(
            issue,
            pages,
            spreads,
            interstitialAd = ad,
            title = title
        )
        return copy(data = data.copy(issuesData = issuesData))
    }

    private fun ReplicaScreenState.Loaded.startFetchingNextIssue(): ReplicaScreenState {
        return copy(isFetchingNextIssue = true)
    }

    private fun ReplicaScreenState.Loaded.stopFetchingNextIssue(): ReplicaScreenState {
        return copy(isFetchingNextIssue = false)
    }

    private fun ReplicaScreenState.Loaded.startFetchingPreviousIssue(): ReplicaScreenState {
        return copy(isFetchingPreviousIssue = true)
    }

    private fun ReplicaScreenState.Loaded.stopFetchingPreviousIssue(): ReplicaScreenState {
        return copy(isFetchingPreviousIssue = false)
    }

    private fun sendReplicaPageOpenEvents(
        prevPositionData: ReplicaScreenPositionData,
        state: ReplicaScreenState.Loaded,
        issue: Issue,
        pages: List<ReplicaPage>
    ) {
        // Events fire only when the position really moved, or when forcePageChangedAnalytics asks
        // for them even without a move.
        if (prevPositionData.position != prevPositionData.prevPosition || state.forcePageChangedAnalytics) {
            // A spread sends one open event per page, so a two-page spread counts as two page
            // opens.
            for (page in pages) {
                Timber.d("Page ${page.pageNumber} of issue ${issue.identifier} opened")
                Analytics.sendReplicaPageOpen(
                    issue,
                    page,
                    context.resources.configuration.orientation
                )
            }
        }
    }

    private fun sendAnalyticsPageOrSpreadChangedEvent(loadedState: ReplicaScreenState.Loaded, screenMode: ReplicaScreenMode?) {
        val positionData = loadedState.adapterPositionData(screenMode)
        val issue = loadedState.currentIssueData(screenMode).issue
        val newItem = loadedState.currentReplicaItem(screenMode)

        // Items other than spreads and pages, such as attachments and interstitials, send no
        // analytics here.
        when (newItem) {
            is ReplicaSpreadItem -> {
                sendReplicaPageOpenEvents(positionData, loadedState, issue, newItem.spread.pages)
                sendReplicaBoxViewEvents(issue, newItem.spread.leftPage, newItem.spread.rightPage)
            }
            is ReplicaPageItem -> {
                sendReplicaPageOpenEvents(positionData, loadedState, issue, listOf(newItem.page))
                sendReplicaBoxViewEvents(issue, newItem.page)
            }
        }
    }

    private fun updateLastRead(issueId: IssueIdentifier) {
        // Stores the current time as the issue's last read date; commit writes it at once.
        IssueInfoCache.getWriter(issueId).setLastReadDate(DateTime.now()).commit()
    }

    companion object
}
