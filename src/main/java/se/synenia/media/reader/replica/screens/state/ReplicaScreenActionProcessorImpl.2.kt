package se.synenia.media.reader.replica.screens.state

import arrow.core.raise.either
import `j$`.util.Objects
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Factory
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect
import org.orbitmvi.orbit.syntax.simple.reduce
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase
import se.synenia.media.reader.utils.IssueInfoUtil
import se.synenia.media.reader.utils.IssueTitleFinder
import se.synenia.prenly.domain.model.AppConfig
import unnamed.ConfigRepository
import unnamed.CrashReporter
import unnamed.ai7
import unnamed.co1

// Initial loading of a replica screen: downloads the issue, collects its pages, spreads,
// inserted issues and ads, then reduces the loaded state and posts the matching side effects.
@Factory
class ReplicaScreenActionProcessorImpl(
    private val downloadIssue: DownloadIssueUseCase,
    private val configRepository: ConfigRepository,
    private val crashlytics: CrashReporter,
) : ReplicaScreenActionProcessor {

    private suspend fun SimpleSyntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
        action: ReplicaScreenAction.Init
    ) {
        ai7.b(*emptyArray<Any>())
        reduce { ReplicaScreenState.Loading(0f) }
        val result = either<DownloadIssueUseCase.Error, Unit> {
            val contextIssue = downloadIssue(action.contextIssueIdentifier).bind()
            val issue = if (action.contextIssueIdentifier == action.issueIdentifier) {
                contextIssue
            } else {
                downloadIssue(action.issueIdentifier, action.contextIssueIdentifier).bind()
            }
            Objects.toString(contextIssue.identifier)
            Objects.toString(issue.identifier)
            ai7.b(*emptyArray<Any>())
            val isContinuous =
                configRepository.getConfig()?.collectiveWorkMode == AppConfig.CollectiveWorkMode.Continuous
            ai7.b()
            val pages: List<ReplicaPageItem> = collectPages(issue.identifier, issue.replicaSpreads)
            val spreads = collectSpreads(issue.identifier, issue.replicaSpreads)
            // In continuous mode no inserted issues are collected
            val (insertPages, insertSpreads) = if (isContinuous) {
                emptyList() to emptyList()
            } else {
                collectInsertedIssues(contextIssue, issue.identifier, pages.size, spreads.size)
            }
            val ad = interstitialAds(issue.titleId)
            val issueData = ReplicaScreenData.IssueData(
                issue,
                pages,
                spreads,
                insertPages,
                insertSpreads,
                ad,
                IssueTitleFinder.getAndSaveTitleForIssue(issue)
            )
            ai7.b(*emptyArray<Any>())
            val pagePosition: Int? = withContext(co1.a()) {
                issue.replicaSpreads.indexOfFirst { it.id == action.initSpreadId }.takeIf { it >= 0 }
            }
            // A negative computed spread id means that no spread was found
            val spreadId: Int? = action.initSpreadId
                ?: withContext(co1.a()) {
                    pagePosition?.let { position -> issue.replicaSpreads.getOrNull(position)?.id } ?: -1
                }.takeIf { it >= 0 }
            val initArticleId = action.initArticleId
            val articleId: Int? = withContext(co1.a()) {
                initArticleId?.takeIf { pagePosition != null || spreadId != null }
            }
            val data = ReplicaScreenData(
                contextIssue.identifier,
                contextIssue.insertIssues.map { it.issueIdentifier },
                hashMapOf(issue.identifier to issueData)
            )
            // Position from the page, else from the spread, else the start in every mode
            val positionData = pagePosition?.let { position ->
                pages.getOrNull(position)?.let { item ->
                    ReplicaScreenMode.entries.associateWith { mode ->
                        when (mode) {
                            ReplicaScreenMode.Page -> ReplicaScreenPositionData(ReplicaScreenAdapterPos(position))
                            ReplicaScreenMode.Spread -> ReplicaScreenPositionData(ReplicaScreenAdapterPos(item.spreadIndex))
                        }
                    }
                }
            } ?: spreadId?.let { id ->
                withContext(co1.a()) {
                    val spreadIndex = spreads.indexOfFirst { it.id == id }
                    if (spreadIndex < 0) {
                        null
                    } else {
                        ReplicaScreenMode.entries.associateWith {
                            ReplicaScreenPositionData(ReplicaScreenAdapterPos(spreadIndex))
                        }
                    }
                }
            } ?: ReplicaScreenMode.entries.associateWith { ReplicaScreenPositionData() }
            positionData.toString()
            ai7.b(*emptyArray<Any>())
            reduce {
                ReplicaScreenState.Loaded(
                    data = data,
                    positionData = positionData,
                    articleId = articleId,
                    isContinuous = isContinuous,
                )
            }
            IssueInfoCache.get(issue.identifier)?.let { info ->
                IssueInfoUtil.getWriter(info).setRead(true).commit()
                if (info.isTextDownloaded && info.isMediaDownloaded) {
                    postSideEffect(ReplicaScreenSideEffect.SetProgressBarVisibility(false))
                }
            }
            if (action.firstTime) {
                when (action.initDestination) {
                    ReplicaSubDestination.Overview -> {
                        ai7.b(*emptyArray<Any>())
                        postSideEffect(
                            ReplicaScreenSideEffect.OpenOverview(contextIssue.identifier, issue.identifier)
                        )
                    }
                    ReplicaSubDestination.CollectiveWork -> {
                        if (!isContinuous && insertPages.isNotEmpty() && insertSpreads.isNotEmpty()) {
                            reduceLoadedState { loaded ->
                                loaded.copy(destination = ReplicaSubDestination.CollectiveWork)
                            }
                        }
                    }
                    is ReplicaSubDestination.Article -> {
                        if (articleId != null) {
                            ai7.b(*emptyArray<Any>())
                            postSideEffect(
                                ReplicaScreenSideEffect.OpenArticle(contextIssue.identifier, issue.identifier, articleId)
                            )
                        }
                    }
                    null -> Unit
                }
            }
        }
        if (result.isLeft()) {
            crashlytics.recordException(ReplicaInitException(result.value))
            postSideEffect(ReplicaScreenSideEffect.CloseScreen)
        }
    }
}
