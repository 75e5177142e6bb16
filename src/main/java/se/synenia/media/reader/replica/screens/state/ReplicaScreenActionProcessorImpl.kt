package se.synenia.media.reader.replica.screens.state

import android.content.Context
import org.koin.core.annotation.Factory
import org.koin.core.annotation.InjectedParam
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.syntax.simple.intent
import se.synenia.media.reader.ads.AdsManager
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.replica.screens.InterstitialItem
import se.synenia.media.reader.replica.screens.ReplicaAttachmentItem
import se.synenia.media.reader.replica.screens.ReplicaItem
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import se.synenia.media.reader.replica.screens.ReplicaSpreadItem
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase
import se.synenia.media.reader.utils.Preferences
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.ReplicaSpread
import unnamed.AppDispatchers
import unnamed.AwaitMode
import unnamed.ConfigRepository
import unnamed.CrashReporter
import unnamed.ErrorHandling
import unnamed.ErrorRaiser
import unnamed.Logger
import unnamed.UnsupportedItemException
import unnamed.runOn

@Factory
class ReplicaScreenActionProcessorImpl(
	context: Context,
	@InjectedParam private val containerHost: ContainerHost<ReplicaScreenState, ReplicaScreenSideEffect>,
	private val adsManager: AdsManager,
	private val downloadIssue: DownloadIssueUseCase,
	private val configRepository: ConfigRepository,
	private val crashlytics: CrashReporter,
): ReplicaScreenActionProcessor {
	companion object {
		private const val ISSUE_PREFETCH = 2

		// Configures the maximum chunk size for attachments data.
		private const val ATTACHMENTS_MAX_BUCKET_SIZE = 4
	}

	/**
	 * Holds only the application context, so this factory-created object does not keep a screen
	 * context alive.
	 */
	private val context = context.applicationContext

	/**
	 * Sends the publication open events once, when the processor is created, through the
	 * container's intent.
	 */
	init {
		containerHost.intent {
			sendPublicationOpenEvents()
		}
	}

	/**
	 * Runs on the background dispatcher so collecting items stays off the caller's thread.
	 */
	private suspend fun collectInsertedIssues(contextIssue: Issue, currentIssueId: IssueIdentifier, pageItemsSize: Int, spreadItemsSize: Int) = runOn(AppDispatchers.background) {
		insertedIssuesCollector(
			contextIssue, currentIssueId, pageItemsSize, spreadItemsSize
		)
	}

	private suspend fun collectPages(issueId: IssueIdentifier, spreads: List<ReplicaSpread>): List<ReplicaPageItem> = runOn(AppDispatchers.background) {
		pageItemsCollector(
			issueId, spreads
		)
	}

	private suspend fun collectSpreads(issueId: IssueIdentifier, spreads: List<ReplicaSpread>): List<ReplicaSpreadItem> = runOn(AppDispatchers.background) {
		spreadItemsCollector(
			issueId, spreads
		)
	}

	/**
	 * Builds one entry for every screen mode; with no argument, every mode starts from a default
	 * position.
	 */
	private fun constructPositionData(
		positionForMode: (ReplicaScreenMode) -> ReplicaScreenPositionData = { ReplicaScreenPositionData() }
	): Map<ReplicaScreenMode, ReplicaScreenPositionData> =
		ReplicaScreenMode.entries.associateWith { positionForMode(it) }

	// Reports the failure and aborts loading when a screen mode has no items.
	private fun ErrorRaiser.initLoadedState(
		replicaScreenData: ReplicaScreenData,
		adapterPosition: Map<ReplicaScreenMode, ReplicaScreenPositionData>,
		nextAttachmentPosition: Int?,
		replicaSearchBoxes: ReplicaSearchBoxes,
		continuousModeEnabled: Boolean,
		forcePageChangedAnalytics: Boolean,
		appSharingEnabled: Boolean = Preferences.isSharingEnabled(),
	): ReplicaScreenState.Loaded {
		val state = ReplicaScreenState.Loaded(
			replicaScreenData,
			adapterPosition,
			nextAttachmentPosition,
			replicaSearchBoxes,
			forcePageChangedAnalytics,
			appSharingEnabled,
			continuousModeEnabled
		)
		// Checks every screen mode, so a single empty mode aborts loading even when the other
		// modes have items.
		ReplicaScreenMode.entries.forEach {
			if (state.replicaItems(it).isEmpty()) {
				val errorMessage = "Replica screen doesn't have any items for the `$it` screen mode. Issues data:\n" + replicaScreenData.issuesData.values.joinToString(
					separator = "\n"
				) { it.toString() }

				Logger.error()
				crashlytics.log("${this::class.java.name}: $errorMessage")
				// Raises before the state is returned, so callers never receive a Loaded state
				// with an empty mode.
				raise(DownloadIssueUseCase.Error.Fail)
			}
		}
		return state
	}

	private suspend fun interstitialAds(issueTitleId: Int): TitleInterstitialAd? {
		return try {
			Logger.debug()
			// FIRST_OR_DEFAULT waits only for the first emitted ad result, and any exception is
			// turned into null so that ad failures never stop the screen from loading.
			ErrorHandling.await(
				adsManager.interstitialAds(issueTitleId),
				AwaitMode.FIRST_OR_DEFAULT
			)
		} catch (e: Exception) {
			Logger.warn()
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
		return ReplicaScreenMode.entries.associateWith { mode ->
			val pos = when (mode) {
				ReplicaScreenMode.Page -> state.replicaItemAdapterPosition(mode, item)
				// Spread mode has no direct position for pages; a page is mapped to the spread
				// that contains it through spreadIndex.
				ReplicaScreenMode.Spread -> {
					when (item) {
						is InterstitialItem -> state.replicaItemAdapterPosition(mode, item)
						is ReplicaAttachmentItem -> throw UnsupportedItemException()
						is ReplicaPageItem -> {
							// getValue throws if the page's issue is missing from issuesData, so
							// every page item must belong to a loaded issue.
							val issueData = state.data.issuesData.getValue(item.issueId)
							state.replicaItemAdapterPosition(
								mode,
								issueData.spreadItems[item.spreadIndex]
							)
						}

						is ReplicaSpreadItem -> throw UnsupportedItemException()
					}
				}
			}

			// Keeps the old state object when the position is unchanged; when it moves, the
			// previous position is saved in prevPosition.
			with(state.adapterPositionData(mode)) {
				if (pos != position) {
					copy(position = pos, prevPosition = position)
				} else {
					this
				}
			}
		}
	}
}
