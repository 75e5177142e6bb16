/*
 * Turns replica screen actions into Orbit intents that download issues, build the page, spread and
 * attachment items of the reader, and keep each screen mode's adapter position in step. Init
 * downloads the context issue and the shown issue, collects their items on the default dispatcher,
 * and reduces a Loaded state whose positions come from the page, spread or article asked for.
 * Later actions read the current Loaded state, compute new per-mode position data with the shared
 * position helpers and reduce it back, while page selections also send analytics and set download
 * priorities. Near either end of the items in continuous mode, FetchNext or FetchPrevious merges
 * one more issue into the state. An intent started from init reports each issue's first opening
 * once.
 */
package se.synenia.media.reader.replica.screens.state

import android.content.Context
import arrow.core.Either
import arrow.core.raise.Raise
import arrow.core.raise.either
import arrow.core.raise.nullable
import java.util.Objects
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx3.awaitFirstOrNull
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.koin.core.annotation.Factory
import org.koin.core.annotation.InjectedParam
import org.orbitmvi.orbit.ContainerHost
import se.synenia.media.reader.ads.AdsManager
import se.synenia.media.reader.base.R
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.replica.interstitials.allowsInterstitialAds
import se.synenia.media.reader.replica.screens.InterstitialItem
import se.synenia.media.reader.replica.screens.ReplicaAttachmentItem
import se.synenia.media.reader.replica.screens.ReplicaItem
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import se.synenia.media.reader.replica.screens.ReplicaSpreadItem
import se.synenia.media.reader.replica.screens.checksums
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.utils.IssueInfoUtil
import se.synenia.media.reader.utils.IssueTitleFinder
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.convertToReplicaPageBox
import se.synenia.media.reader.utils.isUrlValidForBrowser
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.AppConfig
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.ReplicaPage
import se.synenia.prenly.domain.model.ReplicaSpread
import se.synenia.prenly.domain.model.Title
import se.synenia.prenly.domain.model.archive.ReplicaPageBoxType
import timber.log.Timber
import unnamed.Logger
import java.lang.UnsupportedOperationException
import unnamed.ConfigurationRepository as ConfigRepository
import org.orbitmvi.orbit.syntax.Syntax
import se.synenia.media.reader.reporting.Crashlytics as CrashReporter

/**
 * Turns screen actions into Orbit intents on the injected container host: the initial load, page
 * changes, jumps from the page overview, article updates and, in continuous mode, fetching the
 * previous or next issue. Every change goes through reduce on that container's state.
 */
@Factory
class ReplicaScreenActionProcessorImpl(
	context: Context,
	@InjectedParam private val containerHost: ContainerHost<ReplicaScreenState, ReplicaScreenSideEffect>,
	private val adsManager: AdsManager,
	private val downloadIssue: DownloadIssueUseCase,
	private val configRepository: ConfigRepository,
	private val crashlytics: CrashReporter = CrashReporter,
): ReplicaScreenActionProcessor {
	/**
	 * ISSUE_PREFETCH sets how close to either end of the items a page selection must come before
	 * another issue is fetched: within ISSUE_PREFETCH + 1 items.
	 */
	companion object {
		private const val ISSUE_PREFETCH = 2

		// Configures the maximum chunk size for attachments data.
		private const val ATTACHMENTS_MAX_BUCKET_SIZE = 4
	}

	/**
	 * Holds the application context rather than the one passed in; it is used only for string and
	 * configuration lookups.
	 */
	private val context = context.applicationContext

	/**
	 * Starts the publication-open collector as an intent of its own, which keeps collecting the
	 * container's state flow from then on.
	 */
	init {
		containerHost.intent {
			sendPublicationOpenEvents(this)
		}
	}

	/**
	 * Each action becomes its own intent. OnPageSelected and OnPageStateIdle get the intent's
	 * Syntax as an argument, while the other handlers run as extensions on it.
	 */
	override fun invoke(action: ReplicaScreenAction) {
		containerHost.intent {
			when (action) {
				is ReplicaScreenAction.Init -> process(action)
				is ReplicaScreenAction.OnPageSelected -> process(this, action)
				is ReplicaScreenAction.OnPageStateIdle -> process(this, action)
				is ReplicaScreenAction.ShowInterstitialAd -> process(action)
				is ReplicaScreenAction.ShowReplicaIssue -> process(action)
				is ReplicaScreenAction.ShowReplicaSpread -> process(action)
				is ReplicaScreenAction.UpdateArticleId -> process(action)
				// Fetch actions are also sent from the OnPageSelected handler through invoke, so
				// they run as separate intents.
				ReplicaScreenAction.FetchNext -> processFetchNextIssue()
				ReplicaScreenAction.FetchPrevious -> processFetchPreviousIssue()
			}
		}
	}

	/**
	 * Runs insertedIssuesCollector on the default dispatcher. The first list holds the page-mode
	 * attachments and the second the spread-mode attachments.
	 */
	private suspend fun collectInsertedIssues(contextIssue: Issue, currentIssueId: IssueIdentifier, pageItemsSize: Int, spreadItemsSize: Int) = withContext(Dispatchers.Default) {
		insertedIssuesCollector(
			contextIssue, currentIssueId, pageItemsSize, spreadItemsSize
		)
	}

	/**
	 * Builds the page items on the default dispatcher so that large issues don't block the
	 * intent's thread.
	 */
	private suspend fun collectPages(issueId: IssueIdentifier, spreads: List<ReplicaSpread>): List<ReplicaPageItem> = withContext(Dispatchers.Default) {
		pageItemsCollector(
			issueId, spreads
		)
	}

	/**
	 * Builds the spread items on the default dispatcher; they mirror the page items built from the
	 * same spreads.
	 */
	private suspend fun collectSpreads(issueId: IssueIdentifier, spreads: List<ReplicaSpread>): List<ReplicaSpreadItem> = withContext(Dispatchers.Default) {
		spreadItemsCollector(
			issueId, spreads
		)
	}

	// Every page of every spread in order; a page's index counts pages across the whole issue.
	private fun pageItemsCollector(issueId: IssueIdentifier, spreads: List<ReplicaSpread>): List<ReplicaPageItem> =
		spreads.flatMapIndexed { spreadIndex, spread -> spread.pages.map { spreadIndex to it } }
			.mapIndexed { index, (spreadIndex, page) -> ReplicaPageItem(issueId, index, page, spreadIndex) }

	/**
	 * firstPageIndex runs across the spreads, so each spread item lists the issue-wide indexes of
	 * its pages. For spreads with 1, 2 and 2 pages the page indexes are [0], [1, 2] and [3, 4].
	 */
	private fun spreadItemsCollector(issueId: IssueIdentifier, spreads: List<ReplicaSpread>): List<ReplicaSpreadItem> {
		var firstPageIndex = 0
		return spreads.mapIndexed { index, spread ->
			ReplicaSpreadItem(issueId, index, spread, spread.pages.indices.map { firstPageIndex + it }).also {
				firstPageIndex += spread.pages.size
			}
		}
	}

	/**
	 * The context issue's inserted issues, other than the one shown, as attachment items after the
	 * shown issue's own items: up to ATTACHMENTS_MAX_BUCKET_SIZE issues on a page, and two such
	 * buckets on a spread. A spread's attachmentIndex is shared by the page buckets it holds.
	 */
	private fun insertedIssuesCollector(
		contextIssue: Issue,
		currentIssueId: IssueIdentifier,
		pageItemsSize: Int,
		spreadItemsSize: Int,
	): Pair<List<ReplicaAttachmentItem>, List<ReplicaAttachmentItem>> {
		// Worked example: 10 inserted issues, one of them the shown issue, leave 9, which chunk
		// into buckets of 4, 4 and 1.
		val buckets = contextIssue.insertIssues.filter { it.issueIdentifier != currentIssueId }.chunked(ATTACHMENTS_MAX_BUCKET_SIZE)
		// With those three buckets and 20 page items, the page attachments get positions 20, 21
		// and 22 and attachment indexes 0, 0 and 1.
		val pages = buckets.mapIndexed { i, bucket -> ReplicaAttachmentItem(currentIssueId, pageItemsSize + i, i / 2, bucket) }
		// The buckets pair up as [b0, b1] and [b2]. The second spread item gets an empty list in
		// place of its missing second bucket, and its attachment index is 1, which matches the
		// page attachment built from b2.
		val spreads = buckets.chunked(2).mapIndexed { i, pair ->
			ReplicaAttachmentItem(currentIssueId, spreadItemsSize + i, i, pair[0], pair.getOrElse(1) { emptyList() })
		}
		// Both lists are empty when the context issue has no inserted issues other than the shown
		// one.
		return pages to spreads
	}

	/**
	 * With no argument, every mode gets default position data; callers pass a function to derive
	 * each mode's position.
	 */
	private fun constructPositionData(
		positionForMode: (ReplicaScreenMode) -> ReplicaScreenPositionData = { ReplicaScreenPositionData() }
	): Map<ReplicaScreenMode, ReplicaScreenPositionData> =
		ReplicaScreenMode.entries.associateWith { positionForMode(it) }

	// Reports the failure and aborts loading when a screen mode has no items.
	private fun Raise<DownloadIssueUseCase.Error>.initLoadedState(
		replicaScreenData: ReplicaScreenData,
		adapterPosition: Map<ReplicaScreenMode, ReplicaScreenPositionData>,
		nextAttachmentPosition: Int?,
		replicaSearchBoxes: ReplicaSearchBoxes?,
		continuousModeEnabled: Boolean,
		forcePageChangedAnalytics: Boolean,
		appSharingEnabled: Boolean = Preferences.isSharingEnabled(),
	): ReplicaScreenState.Loaded {
		// The state is built first so that replicaItems can be asked for each mode's items.
		val state = ReplicaScreenState.Loaded(
			replicaScreenData,
			adapterPosition,
			nextAttachmentPosition,
			replicaSearchBoxes,
			forcePageChangedAnalytics,
			appSharingEnabled,
			continuousModeEnabled
		)
		// Every mode is checked. A single empty mode raises Fail, which ends the either block in
		// process(Init); the screen then records the error and closes.
		ReplicaScreenMode.entries.forEach {
			if (state.replicaItems(it).isEmpty()) {
				// The message lists each loaded issue's identifier with its spread and page
				// counts, using issueDescription.
				val errorMessage = "Replica screen doesn't have any items for the `$it` screen mode. Issues data:\n" + replicaScreenData.issuesData.values.joinToString(
					separator = "\n"
				) { it.issueDescription() }

				Logger.error(errorMessage)
				crashlytics.log("${this::class.java.name}: $errorMessage")
				raise(DownloadIssueUseCase.Error.Fail)
			}
		}
		return state
	}

	private suspend fun interstitialAds(issueTitleId: Int): TitleInterstitialAd? {
		// Without the user's consent to them, the issue gets no ad pages.
		if (!ConsentManagementModuleHolder.getConsentReport().allowsInterstitialAds()) return null
		return try {
			Logger.debug("Interstitial ads of title $issueTitleId")
			// Waits only for the first emitted ad result, and any exception is turned into null
			// so that ad failures never stop the screen from loading.
			adsManager.interstitialAds(issueTitleId).awaitFirstOrNull()
		} catch (e: Exception) {
			// Ad errors are only logged as warnings, and the issue then loads with no ad.
			Logger.warn(e)
			null
		}
	}

	/**
	 * Calculates an item's adapter position in each one of the [ReplicaScreenMode]s.
	 *
	 * @param item Current [ReplicaItem].
	 * @return Map of each [ReplicaScreenMode] to its [ReplicaScreenPositionData].
	 */
	private fun positionForPageItem(state: ReplicaScreenState.Loaded, item: ReplicaItem): Map<ReplicaScreenMode, ReplicaScreenPositionData> {
		// The Page mode's position is the item's own adapter position. In Spread mode a page item
		// is mapped to the spread holding it, through its spreadIndex within its own issue's
		// spread items, while an interstitial item keeps its own position.
		return ReplicaScreenMode.entries.associateWith { mode ->
			val pos = when (mode) {
				ReplicaScreenMode.Page -> state.replicaItemAdapterPosition(mode, item)
				ReplicaScreenMode.Spread -> {
					when (item) {
						is InterstitialItem -> state.replicaItemAdapterPosition(mode, item)
						is ReplicaAttachmentItem -> throw UnsupportedOperationException()
						is ReplicaPageItem -> {
							// getValue throws when the item's issue isn't in issuesData; page
							// items are only made for issues added to it.
							val issueData = state.data.issuesData.getValue(item.issueId)
							state.replicaItemAdapterPosition(
								mode,
								issueData.spreadItems[item.spreadIndex]
							)
						}

						is ReplicaSpreadItem -> throw UnsupportedOperationException()
					}
				}
			}

			// prevPosition takes the old position only when the position changes. An unchanged
			// mode keeps its data as it is, so an earlier pending change isn't lost before
			// OnPageStateIdle settles it.
			with(state.adapterPositionData(mode)) {
				if (pos != position) {
					copy(position = pos, prevPosition = position)
				} else {
					this
				}
			}
		}
	}

	// Initial loading of a replica screen: downloads the issue, collects its pages, spreads,
	// inserted issues and ads, then reduces the loaded state and posts the matching side effects.
	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
		action: ReplicaScreenAction.Init
	) {
		// The Loading reduce comes first, so the screen shows loading while the downloads run.
		Timber.d("Init: $action")
		reduce { ReplicaScreenState.Loading }
		// Any bind on a failed download, and a raise from initLoadedState, leave this block with a
		// Left, which is handled after it.
		val result = either<DownloadIssueUseCase.Error, Unit> {
			// The context issue is always downloaded first. Its inserted issues and identifier are
			// needed even when another issue is shown.
			val contextIssue = downloadIssue(action.contextIssueIdentifier).bind()
			// When both identifiers are the same, the issue is downloaded only once.
			val issue = if (action.contextIssueIdentifier == action.issueIdentifier) {
				contextIssue
			} else {
				// The second argument gives the download the context issue of the shown issue.
				downloadIssue(action.issueIdentifier, action.contextIssueIdentifier).bind()
			}
			Timber.d("Downloaded ${Objects.toString(contextIssue.identifier)} and ${Objects.toString(issue.identifier)}")
			// A missing config counts as not continuous.
			val isContinuous =
				configRepository.getConfig()?.collectiveWorkMode == AppConfig.CollectiveWorkMode.Continuous
			val pages: List<ReplicaPageItem> = collectPages(issue.identifier, issue.replicaSpreads)
			val spreads = collectSpreads(issue.identifier, issue.replicaSpreads)
			// In continuous mode no inserted issues are collected
			val (insertPages, insertSpreads) = if (isContinuous) {
				emptyList<ReplicaAttachmentItem>() to emptyList()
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
			// The page asked for: the given page number within the given spread (or the issue when
			// no spread is given), the spread's first page when no page number is given, or with
			// neither the first page holding the article asked for.
			val pagePosition: Int? = withContext(Dispatchers.Default) {
				// Examples: initSpreadId 5 with no page number matches the first page of the
				// spread with id 5. With no spread or page number and initArticleId 12, the first
				// page with a box for article 12 matches. With all three null, nothing matches and
				// the result is null.
				pages.indexOfFirst {
					if (action.initSpreadId == null && action.initPageNumber == null) {
						action.initArticleId != null && it.page.boxes.any { box -> box.articleId == action.initArticleId }
					} else {
						(action.initSpreadId == null || issue.replicaSpreads[it.spreadIndex].id == action.initSpreadId) &&
							(action.initPageNumber == null || it.page.pageNumber == action.initPageNumber)
					}
				}.takeIf { it >= 0 }
			}
			// A negative computed spread id means that no spread was found
			val spreadId: Int? = action.initSpreadId
				?: withContext(Dispatchers.Default) {
					pagePosition?.let { position -> issue.replicaSpreads.getOrNull(position)?.id } ?: -1
				}.takeIf { it >= 0 }
			val initArticleId = action.initArticleId
			// The article id is kept only when a page or spread was found for it, so OpenArticle
			// below is only posted for an article the screen can show.
			val articleId: Int? = withContext(Dispatchers.Default) {
				initArticleId?.takeIf { pagePosition != null || spreadId != null }
			}
			// The screen data starts with just the shown issue. Issues fetched later in continuous
			// mode are added to this map by withFetchedIssue.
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
							// In Page mode the found page's index is used, and in Spread mode the
							// index of the spread holding it. For the second page of the second
							// spread in spreads of 1 and 2 pages, these are 2 and 1.
							ReplicaScreenMode.Page -> ReplicaScreenPositionData(ReplicaScreenAdapterPos(position))
							ReplicaScreenMode.Spread -> ReplicaScreenPositionData(ReplicaScreenAdapterPos(item.spreadIndex))
						}
					}
				}
			} ?: spreadId?.let { id ->
				withContext(Dispatchers.Default) {
					// The spread's index within the issue is used as the position for every mode.
					val spreadIndex = spreads.indexOfFirst { it.spread.id == id }
					if (spreadIndex < 0) {
						null
					} else {
						ReplicaScreenMode.entries.associateWith {
							ReplicaScreenPositionData(ReplicaScreenAdapterPos(spreadIndex))
						}
					}
				}
			} ?: ReplicaScreenMode.entries.associateWith { ReplicaScreenPositionData() }
			Timber.d("Initial positions: $positionData")
			// The last three arguments are null for the next attachment position, the
			// continuous-mode flag, and a flag for forced page analytics that initState derives.
			val initial = initState(action, this, data, positionData, null, isContinuous)
			// The positions above count the issue's pages and spreads, which the screen's items
			// interleave with ad pages.
			val loaded = initial.copy(positions = constructPositionData { mode ->
				ReplicaScreenPositionData(initial.replicaItemAdapterPosition(mode, issue.identifier, positionData.getValue(mode).position.value))
			})
			// The article id is set with the final positions, in the same reduce.
			reduce {
				loaded.copy(articleId = articleId)
			}
			// Opening the issue marks its cached info as read. The progress bar is hidden here
			// only when both text and media are already downloaded.
			IssueInfoCache.get(issue.identifier)?.let { info ->
				IssueInfoUtil.getWriter(info).setRead(true).commit()
				if (info.isTextDownloaded && info.isMediaDownloaded) {
					postSideEffect(ReplicaScreenSideEffect.SetProgressBarVisibility(false))
				}
			}
			// Sub-destinations are opened only on the first Init of the screen.
			if (action.firstTime) {
				when (action.initDestination) {
					ReplicaSubDestination.Overview -> {
						postSideEffect(
							ReplicaScreenSideEffect.OpenOverview(contextIssue.identifier, issue.identifier)
						)
					}
					ReplicaSubDestination.CollectiveWork -> {
						// Both lists must be non-empty because first() is called on the mode's
						// attachments below, and first() throws on an empty list.
						if (!isContinuous && insertPages.isNotEmpty() && insertSpreads.isNotEmpty()) {
							// Opens at the inserted issues, the first attachment item of each mode.
							reduceLoadedState { loaded ->
								loaded.copy(destination = ReplicaSubDestination.CollectiveWork, positions = constructPositionData { mode ->
									ReplicaScreenPositionData(loaded.replicaItemAdapterPosition(mode, issueData.attachments(mode).first()))
								})
							}
						}
					}
					is ReplicaSubDestination.Article -> {
						if (articleId != null) {
							postSideEffect(
								ReplicaScreenSideEffect.OpenArticle(contextIssue.identifier, issue.identifier, articleId)
							)
						}
					}
					null -> Unit
				}
			}
		}
		// leftOrNull is not null here because isLeft was checked, so the !! can't throw.
		if (result.isLeft()) {
			crashlytics.recordException(ReplicaInitException(result.leftOrNull()!!))
			postSideEffect(ReplicaScreenSideEffect.CloseScreen)
		}
	}

	/**
	 * forcePageChangedAnalytics is true whenever Init asked for an article, spread or page. The
	 * flag makes the first page selection send page-open events even without a position change.
	 * singlePageMode is passed as the continuous-mode flag.
	 */
	private fun initState(
		action: ReplicaScreenAction.Init,
		raise: Raise<DownloadIssueUseCase.Error>,
		data: ReplicaScreenData,
		positionData: Map<ReplicaScreenMode, ReplicaScreenPositionData>,
		initialPosition: Int?,
		singlePageMode: Boolean,
	): ReplicaScreenState.Loaded = raise.initLoadedState(
		data,
		positionData,
		initialPosition,
		action.searchBoxes,
		singlePageMode,
		action.initArticleId != null || action.initSpreadId != null || action.initPageNumber != null,
	)

	// Moves the current mode to the selected item and keeps the other modes in step with it.
	private fun selectPage(
		action: ReplicaScreenAction.OnPageSelected,
		initialPositionData: ReplicaScreenPositionData,
		initialReplicaItem: ReplicaItem,
		state: ReplicaScreenState.Loaded,
	): ReplicaScreenState {
		// The mode the user scrolled in takes the selected position directly. Every other mode is
		// moved to the matching item through getNewPosition.
		val modeData = ReplicaScreenMode.entries.associateWith { mode ->
			if (mode == action.currentScreenMode) {
				// prevPosition is only overwritten on a real move, so the position and
				// prevPosition pair shows the change until OnPageStateIdle restores it.
				if (initialPositionData.position != ReplicaScreenAdapterPos(action.itemPosition)) {
					initialPositionData.copy(
						position = ReplicaScreenAdapterPos(action.itemPosition),
						prevPosition = initialPositionData.position
					)
				} else initialPositionData
			} else {
				val position = getNewPosition(state, mode, initialReplicaItem, action)
				val currentData = state.adapterPositionData(mode)
				if (currentData.position != position) {
					currentData.copy(
						position = position,
						prevPosition = state.adapterPositionData(
							mode
						).position
					)
				} else {
					currentData
				}
			}
		}
		return state.copy(
			positions = modeData,
		)
	}

	/**
	 * Each mode gets initialState's position, with prevPosition set equal to it, so the two no
	 * longer differ. The other fields of state are kept.
	 */
	private fun restorePositions(
		initialState: ReplicaScreenState.Loaded,
		state: ReplicaScreenState.Loaded,
	): ReplicaScreenState {
		val modeData = ReplicaScreenMode.entries.associateWith { mode ->
			val initialData = initialState.adapterPositionData(mode)
			initialData.copy(prevPosition = initialData.position)
		}
		return state.copy(
			positions = modeData,
		)
	}

	// In continuous mode, downloads the issue picked by getIssueId and merges it into the loaded state.
	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.processFetchIssue(
		getIssueId: suspend (state: ReplicaScreenState.Loaded) -> IssueIdentifier?,
	) {
		// Any null bound inside the nullable block, such as a missing Loaded state or issue
		// identifier, ends the fetch without a message.
		nullable {
			val loadedState = loadedValueOrNull.bind()
			if (!loadedState.continuousMode) {
				Timber.d("Not in continuous mode, no issue fetched")
				// This non-local return leaves processFetchIssue, and the callers' finally blocks
				// still clear their fetching flags.
				return
			}

			// Returns null when there is no next or previous issue, which ends the fetch quietly.
			val issueId = getIssueId.invoke(loadedState).bind()
			// Throws if the intent was cancelled while the identifier was being looked up, before
			// any download starts.
			coroutineContext.ensureActive()
			Timber.d("Fetching issue $issueId")

			// The download uses the loaded context issue, so fetched issues belong to the same
			// collective work.
			downloadIssue.invoke(
				issueId = issueId,
				contextIssueId = loadedState.data.contextIssueId,
			).also { result ->
				when (result) {
					is Either.Right -> {

						val issue = result.value
						val pages = collectPages(issue.identifier, issue.replicaSpreads)
						val spreads = collectSpreads(issue.identifier, issue.replicaSpreads)
						val interstitialAd = interstitialAds(issue.titleId)
						val title = IssueTitleFinder.getAndSaveTitleForIssue(issue)
						// Checked again after the slow steps, so a cancelled fetch never merges
						// its issue into the state.
						coroutineContext.ensureActive()

						reduceLoadedState { loaded ->
							loadedStateReducer(
								issue,
								pages = pages,
								spreads = spreads,
								interstitialAd = interstitialAd,
								title = title,
								loaded,
							)
						}
					}

					is Either.Left -> {
						// A failed download only shows a message; the loaded state is left
						// unchanged.
						process(result.value, issueId)
					}
				}
			}
		}
	}

	/**
	 * Adds a fetched issue to the loaded state and keeps every mode on the item it showed, whose
	 * adapter position moves when the issue comes before it.
	 */
	private fun loadedStateReducer(
		issue: Issue,
		pages: List<ReplicaPageItem>,
		spreads: List<ReplicaSpreadItem>,
		interstitialAd: TitleInterstitialAd?,
		title: Title?,
		loaded: ReplicaScreenState.Loaded,
	): ReplicaScreenState {
		// withFetchedIssue returns a copy of the Loaded receiver, so this cast holds.
		val merged = loaded.withFetchedIssue(issue, pages, spreads, interstitialAd, title) as ReplicaScreenState.Loaded
		// Positions are looked up again in the merged state for the item each mode showed before
		// the merge, so the view stays on the same content.
		return merged.withPositions(constructPositionData { mode ->
			ReplicaScreenPositionData(merged.replicaItemAdapterPosition(mode, loaded.currentReplicaItem(mode)))
		})
	}

	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.processFetchNextIssue() {
		nullable {
			val loaded = loadedValueOrNull
			ensureNotNull(loaded)
			// A fetch already running stops a second one; return leaves the whole function.
			if (loaded.isFetchingNextIssue) return
			Logger.debug("Fetch next issue")
			// The flag is set in the state before the fetch starts, so a FetchNext arriving during
			// the download sees it.
			reduceLoadedState { state -> state.startFetchingNextIssue() }
			try {
				processFetchIssue { it.nextIssueIdentifier }
			} finally {
				// The loading flag is cleared whether or not the fetch succeeded.
				reduceLoadedState { state -> state.stopFetchingNextIssue() }
			}
		}
	}

	/**
	 * Mirrors processFetchNextIssue with the previous issue's identifier and its own flag, so a
	 * previous fetch and a next fetch can run at the same time.
	 */
	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.processFetchPreviousIssue() {
		nullable {
			val loaded = loadedValueOrNull
			ensureNotNull(loaded)
			if (loaded.isFetchingPreviousIssue) return
			Logger.debug("Fetch previous issue")
			reduceLoadedState { state -> state.startFetchingPreviousIssue() }
			try {
				processFetchIssue { it.prevIssueIdentifier }
			} finally {
				// The loading flag is cleared whether or not the fetch succeeded.
				reduceLoadedState { state -> state.stopFetchingPreviousIssue() }
			}
		}
	}

	// Applies reduceLoaded only when the current state is Loaded; any other state is kept as is.
	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.reduceLoadedState(
		reduceLoaded: ((ReplicaScreenState.Loaded) -> ReplicaScreenState)
	) {
		// The state is read again inside reduce, so the lambda works on the state at the moment of
		// reducing, not on an earlier copy.
		reduce {
			(state as? ReplicaScreenState.Loaded)?.let { reduceLoaded(it) } ?: state
		}
	}

	/**
	 * Sends link-view analytics for the boxes of one or two visible pages. Each event carries the
	 * page number of the page its box is on.
	 */
	private fun sendReplicaBoxViewEvents(issue: Issue, currentPage: ReplicaPage?, adjacentPage: ReplicaPage? = null) {
		// Nothing is sent when neither page is given.
		if (currentPage == null && adjacentPage == null) return

		// A null page adds an empty sequence, so a spread with a single page still works.
		val replicaBoxesForViewEvent = { page: ReplicaPage? ->
			page?.boxes?.asSequence()?.map { box ->
				page.pageNumber to box.convertToReplicaPageBox().type
			} ?: emptySequence()
		}

		val currentReplicaBoxViewEvents = replicaBoxesForViewEvent(currentPage)
		val adjacentReplicaBoxViewEvents = replicaBoxesForViewEvent(adjacentPage)

		val replicaBoxViewEvents =
			currentReplicaBoxViewEvents + adjacentReplicaBoxViewEvents

		// Only Url boxes with a link a browser can open produce a link view event; every other box
		// is dropped.
		replicaBoxViewEvents
			.mapNotNull { sendReplicaBoxViewEventsMapper(it) }
			.filter { sendReplicaBoxViewEventsFilter(it) }
			.forEach { (pageNumber, box) ->
				val identifier = issue.identifier
				Logger.debug(Objects.toString(box), Objects.toString(identifier))
				Analytics.sendReplicaBoxLinkView(issue, pageNumber, box.url, box.id)
			}
	}

	/**
	 * Keeps the page number and narrows the box to its Url type; any other box type maps to null
	 * and is dropped.
	 */
	private fun sendReplicaBoxViewEventsMapper(n: Pair<Int, ReplicaPageBoxType>): Pair<Int, ReplicaPageBoxType.Url>? {
		val (index, box) = n
		val res: Pair<Int, ReplicaPageBoxType.Url>? = (box as? ReplicaPageBoxType.Url)?.let { Pair(index, it) }
		return res
	}

	/**
	 * A Url box passes only when isUrlValidForBrowser accepts its url.
	 */
	private fun sendReplicaBoxViewEventsFilter(n: Pair<Int, ReplicaPageBoxType.Url>): Boolean {
		return isUrlValidForBrowser(n.second.url)
	}

	/**
	 * Collects the container's state flow inside the intent started from init; a state flow never
	 * completes, so the collection keeps going. Only Loaded states that have current spread-mode
	 * issue data are looked at, and distinctUntilChanged skips repeats of equal issue data.
	 */
	private suspend fun sendPublicationOpenEvents(syntax: Syntax<ReplicaScreenState, ReplicaScreenSideEffect>) {
		containerHost.container.stateFlow
			.filterIsInstance<ReplicaScreenState.Loaded>()
			.map { it.currentIssueData(currentScreenMode = ReplicaScreenMode.Spread) }
			.filterNotNull()
			.distinctUntilChanged()
			.collect { issueData ->
				if (issueData.hasBeenOpenedAlready) {
					// Marking the issue below emits changed issue data, and this check stops a
					// second report for it.
					return@collect
				}
				Analytics.sendPublicationOpen(issueData.issue)

				// The flag is set through the init intent's syntax, on the Loaded state current at
				// that moment.
				syntax.reduce { reduceLoadedDataState(state, issueData.issue.identifier) { data ->
					data.copy(hasBeenOpenedAlready = true)
				} }
			}
	}

	// Marks an issue's data through reduce, on whatever Loaded state is current.
	private fun reduceLoadedDataState(
		state: ReplicaScreenState,
		issueId: IssueIdentifier,
		reduce: (ReplicaScreenData.IssueData) -> ReplicaScreenData.IssueData,
	): ReplicaScreenState {
		// A state that isn't Loaded, or an issue not in issuesData, leaves the state unchanged.
		val loaded = state as? ReplicaScreenState.Loaded ?: return state
		val issueData = loaded.data.issuesData[issueId] ?: return state
		// The issue's data is replaced in a new map, so the earlier state's map is left as it was.
		return loaded.copy(data = loaded.data.copy(issuesData = loaded.data.issuesData + (issueId to reduce(issueData))))
	}

	private suspend fun process(syntax: Syntax<ReplicaScreenState, ReplicaScreenSideEffect>, action: ReplicaScreenAction.OnPageSelected) {
		// Stops silently when there is no loaded state or no item at the selected position
		nullable {
			Logger.verbose("process: $action")
			// Each bind of a null value ends the handler silently, so a state that is no longer
			// Loaded stops the later steps too.
			val loadedState = getLoadedValueOrNull(syntax).bind()
			val pages = loadedState.replicaItems(screenMode = action.currentScreenMode)
			// A selected position outside the mode's items is ignored.
			val item = pages.getOrNull(action.itemPosition).bind()
			// Read before selectPage reduces, so data.position is still the position before this
			// selection.
			val data = loadedState.adapterPositionData(currentScreenMode = action.currentScreenMode)

			// The last-read date is written for the selected item's issue on every selection.
			updateLastRead(issueId = item.issueId)

			val pagesSize = pages.size

			val delta = ISSUE_PREFETCH + 1

			// delta is 3. With 10 items, FetchNext is sent when the selection enters positions 7
			// to 9 from below 7, or reaches item 9 itself. Moving from 8 to 7 does not send it.
			if (action.itemPosition >= pagesSize - delta && (action.itemPosition == pagesSize - 1 || data.position.value < pagesSize - delta)) {
				invoke(action = ReplicaScreenAction.FetchNext)
			} else if (action.itemPosition <= delta - 1 && (action.itemPosition == 0 || data.position.value > delta - 1)) {
				invoke(action = ReplicaScreenAction.FetchPrevious)
			}

			// Stops here if the intent was cancelled before any position change.
			coroutineContext.ensureActive()
			syntax.reduceLoadedState { selectPage(action, data, item, it) }

			val loadedState2 = getLoadedValueOrNull(syntax).bind()
			// Page-open events see the positions set by selectPage, and are sent only when the
			// position changed or the forced flag from Init is still set.
			sendAnalyticsPageOrSpreadChangedEvent(loadedState2, action.currentScreenMode)
			// Clearing the forced flag here limits forced page-open events to the first selection
			// after Init.
			syntax.reduceLoadedState { it.clearPageChanged() }

			val loadedState3 = getLoadedValueOrNull(syntax).bind()
			val issueData = loadedState3.currentIssueData(action.currentScreenMode)
			when (item) {
				is ReplicaSpreadItem -> {
					// Spread and page items both raise the download priority of the spread shown
					// in Spread mode at that point, using its index.
					IssueDownloadService.prioritizeReplicaSpread(
						issueData.issue.identifier,
						loadedState3.currentReplicaItem(ReplicaScreenMode.Spread).index
					)
				}
				is ReplicaPageItem -> {

					IssueDownloadService.prioritizeReplicaSpread(
						issueData.issue.identifier,
						loadedState3.currentReplicaItem(ReplicaScreenMode.Spread).index
					)
				}
				is ReplicaAttachmentItem -> {
					// Inserted issues without a checksum are dropped before their media is
					// prioritized.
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

	/**
	 * When the pager settles and the mode's position differs from prevPosition, restorePositions
	 * makes the two equal for every mode.
	 */
	private suspend fun process(syntax: Syntax<ReplicaScreenState, ReplicaScreenSideEffect>, action: ReplicaScreenAction.OnPageStateIdle) {
		nullable {
			val loadedState = getLoadedValueOrNull(syntax).bind()
			val data = loadedState.adapterPositionData(action.currentScreenMode)
			Logger.verbose("process: $data")

			if (data.position != data.prevPosition) {
				syntax.reduceLoadedState { restorePositions(loadedState, it) }
			}
		}
	}

	private fun getLoadedValueOrNull(syntax: Syntax<ReplicaScreenState, ReplicaScreenSideEffect>): ReplicaScreenState.Loaded? {
		return syntax.state as? ReplicaScreenState.Loaded
	}

	/**
	 * The position map is computed from the state read at the start. The reduce then puts it on
	 * the state that is current by then.
	 */
	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
		action: ReplicaScreenAction.ShowInterstitialAd,
	) {
		val loadedValue = loadedValueOrNull ?: return

		// The page item is resolved on the default dispatcher, and the state update below happens
		// only after it returns.
		val pageItem: ReplicaItem = withContext(Dispatchers.Default) {
			// The item to show is resolved on the default dispatcher.
			loadedValue.navigatePageItem(action)
		}
		val positions = positionForPageItem(loadedValue, pageItem)

		reduceLoadedState { it.copy(positions = positions) }
	}

	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(action: ReplicaScreenAction.ShowReplicaIssue) {
		val loaded = loadedValueOrNull ?: return
		// Debug log of the requested action
		Timber.d(action.toString())
		// Nothing happens for an issue that isn't loaded. Otherwise every mode moves to the
		// issue's first page item.
		val issueData = loaded.getIssueData(action.issueIdentifier) ?: return
		reduceLoadedState { it.newPositionsFor(loaded, issueData) }
	}

	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
		action: ReplicaScreenAction.ShowReplicaSpread,
	) {
		val loadedValue = loadedValueOrNull ?: return
		// Debug log of the requested spread
		Timber.d(action.toString())

		// A spread request resolves to a page item, which positionForPageItem maps to its spread
		// in Spread mode.
		val pageItem: ReplicaPageItem =
			withContext(Dispatchers.Default) { loadedValue.navigatePageItem(action) }
		val positions = positionForPageItem(loadedValue, pageItem)

		reduceLoadedState { it.copy(positions = positions) }
	}

	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
		action: ReplicaScreenAction.UpdateArticleId
	) {
		// Stops quietly when the screen is not loaded yet
		nullable {
			// Returns null, which ends the block quietly, when the screen isn't loaded.
			val loadedState = ensureNotNull(loadedValueOrNull)
			Timber.d("Update article id: $action")
			// An article with no page item ends the block, so no positions change and no
			// OnArticleUpdated is posted.
			val newPageItem = withContext(Dispatchers.IO) {
				ensureNotNull(loadedState.pageItemForArticle(action.articleId))
			}

			// The positions come from the state read at the start; the article id is set with them
			// in one reduce.
			reduceLoadedState { state ->
				state.copy(
					positions = positionForPageItem(loadedState, newPageItem),
					articleId = action.articleId
				)
			}

			postSideEffect(ReplicaScreenSideEffect.OnArticleUpdated)
		}
	}

	private suspend fun Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.process(
		error: DownloadIssueUseCase.Error,
		issueId: IssueIdentifier
	) {
		Timber.e("Could not download issue $issueId ($error)")
		// A network failure and any other failure get different toast messages from the
		// application context's resources.
		val message = when (error) {
			is DownloadIssueUseCase.Error.NoNetworkConnection -> context.getString(R.string.toastmsg_request_failed)
			is DownloadIssueUseCase.Error.Fail -> context.getString(R.string.toastmsg_issue_loading_error)
		}
		postSideEffect(ReplicaScreenSideEffect.ShowMessage(message))
	}

	/**
	 * The JVM name differs from the property name; the getter just casts the intent's current
	 * state.
	 */
	private val Syntax<ReplicaScreenState, ReplicaScreenSideEffect>.loadedValueOrNull: ReplicaScreenState.Loaded?
		@JvmName("loadedStateOrNull") get() {
			val loadedState = state as? ReplicaScreenState.Loaded
			return loadedState
		}

	private fun getNewPosition(
		state: ReplicaScreenState.Loaded,
		replicaScreenMode: ReplicaScreenMode,
		initialReplicaItem: ReplicaItem,
		action: ReplicaScreenAction.OnPageSelected
	): ReplicaScreenAdapterPos {
		// Maps the selected item of one mode to its position in another mode. A page item maps to
		// its spread's index and a spread item to its first page's index, both within the item's
		// issue.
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
				// Attachments pair up by attachmentIndex. In the example of nine inserted issues,
				// page attachments with indexes 0, 0 and 1 map to spread attachments 0, 1 and 1,
				// and spread attachment 1 maps back to the page attachment built from b2.
				val issueData = state.data.issuesData.getValue(initialReplicaItem.issueId)
				val attachmentItem = issueData.attachments(replicaScreenMode).first {
					it.attachmentIndex == initialReplicaItem.attachmentIndex
				}
				state.replicaItemAdapterPosition(
					replicaScreenMode,
					attachmentItem
				)
			}
			is InterstitialItem -> {
				// Interstitial items use initialReplicaPosition of the state instead of an
				// issue-relative index.
				state.initialReplicaPosition(
					replicaScreenMode,
					initialReplicaItem
				)
			}
		}
	}

	/**
	 * Example output: "`id`. Spreads count: 3. Pages count: 5", with the counts summed over the
	 * issue's spreads.
	 */
	private fun ReplicaScreenData.IssueData.issueDescription(): CharSequence {
		val spreadCount = this.issue.replicaSpreads.size
		val pageCount = this.issue.replicaSpreads.sumOf { it.pages.size }
		return "`${this.issue.identifier}`. Spreads count: $spreadCount. Pages count: $pageCount"
	}

	private fun ReplicaScreenState.Loaded.clearPageChanged(): ReplicaScreenState.Loaded {
		return copy(forcePageChangedAnalytics = false)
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
		return copy(positions = positionForPageItem(initialState, issueData.pageItems.first()))
	}

	private fun ReplicaScreenState.Loaded.withFetchedIssue(
		issue: Issue,
		pages: List<ReplicaPageItem>,
		spreads: List<ReplicaSpreadItem>,
		ad: TitleInterstitialAd?,
		title: Title?
	): ReplicaScreenState {
		// The map is copied so that the earlier state's map stays unchanged. An issue fetched
		// again replaces its earlier entry, and no inserted-issue lists are passed for it.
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

	/**
	 * The fetching flags are set and cleared only through these four copies, which the fetch
	 * handlers call in pairs around a try and finally.
	 */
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
		// prevPositionData is the mode's current data, right after selectPage. Events go out while
		// its position differs from prevPosition, or while Init's forced flag is set.
		if (prevPositionData.position != prevPositionData.prevPosition || state.forcePageChangedAnalytics) {
			// One event is sent for each page shown, with the device's current orientation: two
			// for a two-page spread and one for a page.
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

	/**
	 * Only spread and page items send events; attachment and interstitial items send none.
	 */
	private fun sendAnalyticsPageOrSpreadChangedEvent(loadedState: ReplicaScreenState.Loaded, screenMode: ReplicaScreenMode) {
		val positionData = loadedState.adapterPositionData(screenMode)
		val issue = loadedState.currentIssueData(screenMode).issue
		val newItem = loadedState.currentReplicaItem(screenMode)

		when (newItem) {
			is ReplicaSpreadItem -> {
				sendReplicaPageOpenEvents(positionData, loadedState, issue, newItem.spread.pages)
				// A spread sends box views for both its left and right pages, while a page item
				// sends them for itself alone.
				sendReplicaBoxViewEvents(issue, newItem.spread.leftPage, newItem.spread.rightPage)
			}
			is ReplicaPageItem -> {
				sendReplicaPageOpenEvents(positionData, loadedState, issue, listOf(newItem.page))
				sendReplicaBoxViewEvents(issue, newItem.page)
			}
			else -> Unit
		}
	}

	private fun updateLastRead(issueId: IssueIdentifier) {
		// Writes the current time through the cache writer and commits it at once.
		IssueInfoCache.getWriter(issueId).setLastReadDate(DateTime.now()).commit()
	}
}
