package se.synenia.media.reader.replica.screens.state

import android.content.Context
import arrow.core.raise.nullable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import org.koin.core.annotation.Factory
import org.koin.core.annotation.InjectedParam
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.reduce
import se.synenia.media.reader.ads.AdsManager
import se.synenia.media.reader.replica.screens.InterstitialItem
import se.synenia.media.reader.replica.screens.ReplicaAttachmentItem
import se.synenia.media.reader.replica.screens.ReplicaItem
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import se.synenia.media.reader.replica.screens.ReplicaSpreadItem
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase.Error
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.utils.isUrlValidForBrowser
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.archive.ReplicaPageBoxType
import unnamed.AppConfig
import unnamed.Logger
import unnamed.SharedInstance

/**
 * Side effects private to this processor, added on top of the shared screen side effect type.
 */
internal interface ReplicaScreenSideEffectExt : ReplicaScreenSideEffect {
    data class ShowReplicaSinglePageInterstitialAd(val issueId: IssueIdentifier) : ReplicaScreenSideEffect
    data class ShowReplicaDoublePageInterstitialAd(val issueId: IssueIdentifier) : ReplicaScreenSideEffect
    data class ShowReplicaIssueMissingDialog(val indentifier: IssueIdentifier) : ReplicaScreenSideEffect
    data class ShowReplicaIssueBrokenDialog(val indentifier: IssueIdentifier) : ReplicaScreenSideEffect
}

/**
 * Turns screen actions into Orbit intents on the injected container host. Every change goes
 * through reduce on that container's state.
 */
@Factory
internal class ReplicaScreenActionProcessorImpl(
    private val context: Context,
    @param:InjectedParam private val containerHost: ContainerHost<ReplicaScreenState, ReplicaScreenSideEffect>,
    private val adsManager: AdsManager,
    private val downloadIssueUseCase: DownloadIssueUseCase,
    private val appConfig: AppConfig,

    private val sharedInstance: SharedInstance = SharedInstance.getInstance(),
): ReplicaScreenActionProcessor {

    /**
     * Non-Url boxes become null so they can be dropped by a not-null filter, keeping their
     * original index.
     */
    private fun sendReplicaBoxViewEventsMapper(n: Pair<Int, ReplicaPageBoxType>): Pair<Int, ReplicaPageBoxType.Url>? {
        val (index, box) = n
        val res: Pair<Int, ReplicaPageBoxType.Url>? = (box as? ReplicaPageBoxType.Url)?.let { Pair(index, it) }
        return res
    }

    private fun sendReplicaBoxViewEventsFilter(n: Pair<Int, ReplicaPageBoxType.Url>): Boolean {
        return isUrlValidForBrowser(n.second.url)
    }

    private suspend fun sendPublicationOpenEvents(syntax: SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>) {
        containerHost.container.stateFlow
            .filterIsInstance<ReplicaScreenState.Loaded>()
            .map { it.currentIssueData(currentScreenMode = ReplicaScreenMode.Spread) }
            .filterNotNull()
            .distinctUntilChanged()
            .collect { issueData ->
                if (issueData.hasBeenOpenedAlready) {
                    return@collect
                }
                // Three-way flag. A stored non-blank value is parsed. An issue with no marketing
                // messages counts as not seen (false). Messages that exist but have no stored
                // status give null, which leaves the variable out of the event.
                val hasSeenMarketingMessages: Boolean? =
                    if (!issueData.issue.archivedIssueStatus?.seenMarketingMessages.isNullOrBlank()) {
                        issueData.issue.archivedIssueStatus?.seenMarketingMessages.toBoolean()
                    } else {
                        if (issueData.issue.marketingMessages == null) {
                            false
                        } else {
                            null
                        }
                    }

                val e = AdobeAnalytics.PublicationEvent.PublicationOpened(
                    hasSeenMarketingMessages = hasSeenMarketingMessages,
                    identifier = issueData.issue.identifier
                )

                AdobeAnalytics.dispatch(
                    e,
                    issueData.issue.archive?.getRetailer(),
                    issueData.issue.publication,
                    if (!issueData.issue.dotKey.isNullOrBlank()) {
                        setOfNotNull(issueData.issue)
                    } else {
                        null
                    },
                    if (hasSeenMarketingMessages != null) {
                        mapOf(
                            AdobeAnalytics.Variable.MARKETING_MESSAGES to hasSeenMarketingMessages.toString()
                        )
                    } else {
                        null
                    }
                )

                // Marks the issue as opened after dispatch so later emissions skip it.
                syntax.reduce { reduceLoadedDataState(state) { data ->
                    data.copy(hasBeenOpenedAlready = true)
                } }
            }
    }

    private suspend fun process(syntax: SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>, action: ReplicaScreenAction.OnPageSelected) {
        // Stops silently when there is no loaded state or no item at the selected position
        nullable {
            Logger.vSilly("process: $action")
            val loadedState = getLoadedValueOrNull(syntax).bind()
            val pages = loadedState.replicaItems(currentScreenMode = action.currentScreenMode)
            val item = pages.getOrNull(action.itemPosition).bind()
            // Read before reduceLoaded runs, so data.position still holds the previously stored
            // position that the window test above compares against.
            val data = loadedState.adapterPositionData(currentScreenMode = action.currentScreenMode)

            updateLastRead(identifier = item.issueId)

            val pagesSize = pages.size

            val delta = 3

            // Prefetch near either end, with a window of delta items. With 10 items, positions 7,
            // 8 and 9 are in the tail window. Position 9, the last, always fetches. Positions 7
            // and 8 fetch only when the position stored before this selection was outside the
            // window (below 7). Moving around inside the window therefore does not trigger
            // repeated fetches. The head window, positions 0 to 2, mirrors this.
            if (action.itemPosition >= pagesSize - delta && (action.itemPosition == pagesSize - 1 || data.position.value < pagesSize - delta)) {
                // invoke only enqueues a new intent on the container, so the fetch runs as its own
                // intent rather than inline here.
                invoke(action = ReplicaScreenAction.FetchNext)
            } else if (action.itemPosition <= delta - 1 && (action.itemPosition == 0 || data.position.value > delta - 1)) {
                invoke(action = ReplicaScreenAction.FetchPrevious)
            }

            // Stops here if this intent was cancelled before the loaded state is modified.
            coroutineContext.ensureActive()
            syntax.reduceLoadedState { reduceLoaded(action, data, item) }

            // Each reduce replaces the state, so it is read again rather than reusing the earlier
            // snapshot.
            val loadedState2 = getLoadedValueOrNull(syntax).bind()
            sendAnalyticsPageOrSpreadChangedEvent(loadedState2, action.currentScreenMode)
            syntax.reduceLoadedState { setMappedUiSideEffect() }

            val loadedState3 = getLoadedValueOrNull(syntax).bind()
            val issueData = loadedState3.currentIssueData(action.currentScreenMode)
            when (item) {
                is ReplicaSpreadItem -> {
                    IssueDownloadService.prioritizeReplicaSpread(
                        issueData.issue.identifier,
                        loadedState3.currentReplicaItem(ReplicaScreenMode.Spread).index
                    )
                }
                is ReplicaPageItem -> {

                    // Single pages are also prioritized by the current spread index, because
                    // downloads are queued per spread.
                    IssueDownloadService.prioritizeReplicaSpread(
                        issueData.issue.identifier,
                        loadedState3.currentReplicaItem(ReplicaScreenMode.Spread).index
                    )
                }
                is ReplicaAttachmentItem -> {
                    // Null checksums are dropped, so only real media identifiers reach the
                    // download service.
                    val checksums = sequence {
                        yieldAll(item.checksums())
                    }.filterNotNull()
                        .toList()

                    IssueDownloadService.prioritizeIssueMedia(
                        issueData.issue.identifier,
                        checksums
                    )
                }
                is InterstitialItem -> {

                }
            }
        }
    }

    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.reduceLoadedState(
        reduceLoaded: ReplicaScreenState.Loaded.() -> ReplicaScreenState
    ) {
        Logger.vSilly("reduceLoadedState: $this")
        // Precondition: the state must be Loaded. Any other state throws here, so callers that
        // tolerate other states check first.
        val loadedState = getLoadedValueOrNull(this)!!
        reduce { reduceLoaded.invoke(loadedState) }
    }

    private suspend fun process(syntax: SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>, action: ReplicaScreenAction.OnPageStateIdle) {
        nullable {
            val loadedState = getLoadedValueOrNull(syntax).bind()
            val data = loadedState.adapterPositionData(action.currentScreenMode)
            Logger.vSilly("process: $data")

            // An idle event without a position change leaves the state untouched.
            if (data.position != data.prevPosition) {
                syntax.reduceLoadedState { updatePosition(loadedState) }
            }
        }
    }

    private suspend fun process(syntax: SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>, action: ReplicaScreenAction.ShowInterstitialAd) {
        val loadedState = getLoadedValueOrNull(syntax)!!

        val issueData = loadedState.currentIssueData(action.currentScreenMode)

        val w = issueData.issue.archive?.publication
        val filter = if (w == null) {
            null
        } else {
            w.type
        }
        // A missing publication or type replaces the whole screen state with Error instead of
        // showing an ad.
        if (filter == null) {
            syntax.reduce {
                ReplicaScreenState.Error(cause = NoSuchElementException("Channel type is missing"))
            }
            return
        }

        // For this archive type in beta or debug builds, the single-page ad side effect is emitted
        // directly and the showInterstitialAdAt flag is not set.
        if (
            filter == ArchiveType.synenia_cần_thơ &&
            (appConfig.mode == AppConfig.Mode.BetaRelease || appConfig.mode == AppConfig.Mode.Debug)
        ) {
            syntax.reduceLoadedState { getState(this, ReplicaScreenSideEffectExt.ShowReplicaSinglePageInterstitialAd(issueId = issueData.issue.identifier)) }
            return
        }

        // Otherwise the ad is only flagged in the data for the current screen mode, and the UI
        // decides when to show it.
        syntax.reduceLoadedState {
            reduceLoadedDataState {
                copy(
                    showInterstitialAdAt = action.currentScreenMode
                )
            }
        }
    }

    private suspend fun process(syntax: SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>, action: ReplicaScreenAction.ShowReplicaIssue) {
        Logger.vSilly("process: $action")
        val loadedState = getLoadedValueOrNull(syntax)!!

        val issueData = loadedState.currentIssueData(action.currentScreenMode)

        // Replica variants map to the single-page ad and Spread to the double-page ad. Any other
        // publication turns the state into Error.
        when (issueData.issue.publication) {
            ChannelType.Replica,
            ChannelType.SVDK_Replica -> {
                syntax.reduceLoadedState { getState(this, ReplicaScreenSideEffectExt.ShowReplicaSinglePageInterstitialAd(issueId = issueData.issue.identifier)) }
            }
            ChannelType.Spread -> {
                syntax.reduceLoadedState { getState(this, ReplicaScreenSideEffectExt.ShowReplicaDoublePageInterstitialAd(issueId = issueData.issue.identifier)) }
            }
            else -> {
                syntax.reduce {
                    ReplicaScreenState.Error(cause = NoSuchElementException("Channel type is missing"))
                }
            }
        }
    }

    private suspend fun process(syntax: SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>, action: ReplicaScreenAction.ShowReplicaSpread) {
        Logger.vSilly("process: $action")
        val loadedState = getLoadedValueOrNull(syntax)!!

        val issueData = loadedState.currentIssueData(action.currentScreenMode)

        when (issueData.issue.publication) {
            ChannelType.Replica,
            ChannelType.SVDK_Replica -> {
                syntax.reduceLoadedState { getState(this, ReplicaScreenSideEffectExt.ShowReplicaSinglePageInterstitialAd(issueId = issueData.issue.identifier)) }
            }
            ChannelType.Spread -> {
                syntax.reduceLoadedState { getState(this, ReplicaScreenSideEffectExt.ShowReplicaDoublePageInterstitialAd(issueId = issueData.issue.identifier)) }
            }
            else -> {
                syntax.reduce {
                    ReplicaScreenState.Error(cause = NoSuchElementException("Channel type is missing"))
                }
            }
        }
    }

    private suspend fun process(syntax: SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>, action: ReplicaScreenAction.UpdateArticleId) {
        Logger.vSilly("process: $action")
        syntax.reduceLoadedState { updateArticleIdState(this, action) }
    }

    private suspend fun process(syntax: SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>, error: Error, issueId: IssueIdentifier) {
        // State is adjusted before any dialog is emitted. A mismatch clears the programmatic
        // unlock, a missing issue is removed from the list, and other errors leave the state as
        // is.
        syntax.reduceLoadedState {
            when (error) {
                is Error.IssueMismatch -> {
                    copy(issueDataUnlockedProgramatically = null)
                }
                Error.IssueMissing -> {
                    removeIssue(issueId)
                }
                else -> {
                    this
                }
            }
        }

        when (error) {
            is Error.IssueMismatch -> {

            }
            // The dialog side effect is reduced after removal, so it is built on the state that no
            // longer contains the issue.
            Error.IssueMissing -> {
                syntax.reduce { getStateWithSideEffect(ReplicaScreenSideEffectExt.ShowReplicaIssueMissingDialog(issueId)) }
            }
            else -> {
                // Only unexpected errors are logged. A mismatch shows no dialog at all.
                Logger.eSave(error) { "process: $error" }
                syntax.reduce { getStateWithSideEffect(ReplicaScreenSideEffectExt.ShowReplicaIssueBrokenDialog(issueId)) }

            }
        }
    }

    /**
     * Returns null for any non-Loaded state, which lets the nullable blocks stop silently.
     */
    private fun getLoadedValueOrNull(syntax: SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>): ReplicaScreenState.Loaded? {
        return syntax.state as? ReplicaScreenState.Loaded
    }

    /**
     * Public entry point. Each action is queued as an intent and routed by dispatch to the
     * matching process overload.
     */
    override operator fun invoke(action: ReplicaScreenAction) {
        containerHost.intent { dispatch(action) }
    }
}
