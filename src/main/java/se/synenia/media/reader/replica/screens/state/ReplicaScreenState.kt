package se.synenia.media.reader.replica.screens.state

import android.content.res.Resources
import se.synenia.media.reader.R
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.replica.screens.InterstitialItem
import se.synenia.media.reader.replica.screens.ReplicaItem
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import se.synenia.media.reader.replica.screens.ReplicaSpreadItem
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.ReadingMode
import se.synenia.prenly.domain.model.ReplicaPage

/** The replica screen: loading, or showing its issues' items in the pager. */
sealed interface ReplicaScreenState {
    data object Loading : ReplicaScreenState

    /**
     * The loaded issues with each mode's pager position. articleId is the article last opened
     * from or returned to this screen.
     */
    data class Loaded(
        val data: ReplicaScreenData,
        val positions: Map<ReplicaScreenMode, ReplicaScreenPositionData>,
        val nextAttachmentPosition: Int?,
        val searchBoxes: ReplicaSearchBoxes?,
        val forcePageChangedAnalytics: Boolean,
        val appSharingEnabled: Boolean,
        val continuousMode: Boolean,
        val articleId: Int? = null,
        val destination: ReplicaSubDestination? = null,
        val isFetchingNextIssue: Boolean = false,
        val isFetchingPreviousIssue: Boolean = false,
    ) : ReplicaScreenState {
        val nextIssueIdentifier: IssueIdentifier? get() = data.nextIssueId
        val prevIssueIdentifier: IssueIdentifier? get() = data.prevIssueId

        fun replicaItems(screenMode: ReplicaScreenMode): List<ReplicaItem> = data.items(screenMode)

        /**
         * A mode with no stored position counts as position 0, with no move pending.
         */
        fun adapterPositionData(currentScreenMode: ReplicaScreenMode): ReplicaScreenPositionData =
            positions[currentScreenMode] ?: ReplicaScreenPositionData()

        /** The mode's position, kept within its items. */
        fun adapterPosition(screenMode: ReplicaScreenMode): Int =
            adapterPositionData(screenMode).position.value.coerceIn(0, replicaItems(screenMode).lastIndex.coerceAtLeast(0))

        /**
         * Throws when the mode has no items, since adapterPosition is then 0 on an empty list.
         */
        fun currentReplicaItem(screenMode: ReplicaScreenMode): ReplicaItem = replicaItems(screenMode)[adapterPosition(screenMode)]

        /**
         * Throws when the current item's issue is not in issuesData; getIssueData is the lookup
         * that returns null instead.
         */
        fun currentIssueData(currentScreenMode: ReplicaScreenMode): ReplicaScreenData.IssueData =
            data.issuesData.getValue(currentReplicaItem(currentScreenMode).issueId)

        fun getIssueData(issueId: IssueIdentifier): ReplicaScreenData.IssueData? = data.issuesData[issueId]

        /**
         * An item that is not in the list maps to position 0, because indexOf's -1 is raised to 0.
         */
        fun replicaItemAdapterPosition(mode: ReplicaScreenMode, item: ReplicaItem): ReplicaScreenAdapterPos =
            ReplicaScreenAdapterPos(replicaItems(mode).indexOf(item).coerceAtLeast(0))

        /** The position of the issue's page (Page mode) or spread (Spread mode) with this index. */
        fun replicaItemAdapterPosition(mode: ReplicaScreenMode, issueId: IssueIdentifier, index: Int): ReplicaScreenAdapterPos =
            ReplicaScreenAdapterPos(replicaItems(mode).indexOfFirst {
                (it is ReplicaPageItem || it is ReplicaSpreadItem) && it.issueId == issueId && it.index == index
            }.coerceAtLeast(0))

        /**
         * Uses the same lookup as replicaItemAdapterPosition, so an interstitial that is not in
         * the list also gives 0.
         */
        fun initialReplicaPosition(mode: ReplicaScreenMode, item: InterstitialItem): ReplicaScreenAdapterPos =
            replicaItemAdapterPosition(mode, item)

        /** The index of the page shown in Page mode; even indexes are right-hand pages. */
        fun currentPageIndex(): Int = (currentReplicaItem(ReplicaScreenMode.Page) as? ReplicaPageItem)?.index ?: 0

        /**
         * Interstitials and any other item without pages give an empty list.
         */
        private fun currentPages(mode: ReplicaScreenMode): List<ReplicaPage> = when (val item = currentReplicaItem(mode)) {
            is ReplicaPageItem -> listOf(item.page)
            is ReplicaSpreadItem -> item.spread.pages
            else -> emptyList()
        }

        /** The article last opened if it is on the pages shown, else the first article on them. */
        fun currentArticleId(screenMode: ReplicaScreenMode): Int? {
            val articleIds = currentPages(screenMode).flatMap { page -> page.boxes.mapNotNull { it.articleId } }
            // Say the pages show articles 7 and 9. Then articleId 9 stays 9, and articleId 4 gives
            // 7. With no article boxes at all, 4 is kept as it is.
            return articleId?.takeIf { it in articleIds } ?: articleIds.firstOrNull() ?: articleId
        }

        fun shareSpreadEnabled(screenMode: ReplicaScreenMode): Boolean =
            appSharingEnabled && currentIssueData(screenMode).issue.isShareable && currentPages(screenMode).isNotEmpty()

        /** Replica is not the issue's own reading mode: it was opened from the article reader. */
        fun isSecondaryReadingMode(screenMode: ReplicaScreenMode): Boolean =
            currentIssueData(screenMode).issue.defaultView != ReadingMode.REPLICA

        /** The page numbers shown, as "3 / 24" or "2-3 / 24"; empty on an ad or inserted issues. */
        fun pageNumberLabel(resources: Resources, screenMode: ReplicaScreenMode): String {
            val pages = currentPages(screenMode).takeIf { it.isNotEmpty() } ?: return ""
            // Several pages show only the first and last number: pages 2 and 3 give "2-3".
            val numbers = if (pages.size == 1) "${pages[0].pageNumber}" else "${pages.first().pageNumber}-${pages.last().pageNumber}"
            // The total counts only the current issue's page items.
            val count = currentIssueData(screenMode).pageItems.size
            return resources.getString(R.string.replica_page_number, numbers, count)
        }

        /**
         * Stays enabled on the first item while there is a previous issue to move into.
         */
        fun prevButtonEnabled(screenMode: ReplicaScreenMode): Boolean = adapterPosition(screenMode) > 0 || prevIssueIdentifier != null

        /**
         * Stays enabled on the last item while there is a next issue to move into.
         */
        fun nextButtonEnabled(screenMode: ReplicaScreenMode): Boolean =
            adapterPosition(screenMode) < replicaItems(screenMode).lastIndex || nextIssueIdentifier != null

        fun prevLoadingVisible(screenMode: ReplicaScreenMode): Boolean = isFetchingPreviousIssue && prevIssueIdentifier != null

        fun nextLoadingVisible(screenMode: ReplicaScreenMode): Boolean = isFetchingNextIssue && nextIssueIdentifier != null

        /** The ad's item after its page, or that page when the ad is not among the items. */
        fun navigatePageItem(action: ReplicaScreenAction.ShowInterstitialAd): ReplicaItem =
            replicaItems(ReplicaScreenMode.Page).firstOrNull {
                // An ad item matches only when its issue, ad id and page number all agree.
                it is InterstitialItem && it.issueId == action.issueIdentifier && it.adToShowOnPage.id == action.adId && it.pageNumber == action.pageNumber
            } ?: pageItem(action.issueIdentifier) { it.page.pageNumber == action.pageNumber }

        /** The spread's page with the page number, or the spread's first page. */
        fun navigatePageItem(action: ReplicaScreenAction.ShowReplicaSpread): ReplicaPageItem {
            val issue = data.issuesData.getValue(action.issueIdentifier).issue
            // Throws when the issue is not in issuesData or a page's spreadIndex is outside its
            // replicaSpreads.
            return pageItem(action.issueIdentifier) { issue.replicaSpreads[it.spreadIndex].id == action.spreadId && it.page.pageNumber == action.pageNumber }
        }

        private fun pageItem(issueId: IssueIdentifier, predicate: (ReplicaPageItem) -> Boolean): ReplicaPageItem {
            val pages = data.issuesData.getValue(issueId).pageItems
            // Falls back to the issue's first page. Throws when the issue has no pages.
            return pages.firstOrNull(predicate) ?: pages.first()
        }

        /** The current issue's first page with a box of the article. */
        fun pageItemForArticle(articleId: Int): ReplicaPageItem? =
            currentIssueData(ReplicaScreenMode.Page).pageItems.firstOrNull { item -> item.page.boxes.any { it.articleId == articleId } }
    }
}
