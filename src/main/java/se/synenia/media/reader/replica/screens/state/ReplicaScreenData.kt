package se.synenia.media.reader.replica.screens.state

import se.synenia.media.reader.replica.interstitials.findAdForPage
import se.synenia.media.reader.replica.screens.InterstitialItem
import se.synenia.media.reader.replica.screens.ReplicaAttachmentItem
import se.synenia.media.reader.replica.screens.ReplicaItem
import se.synenia.media.reader.replica.screens.ReplicaPageItem
import se.synenia.media.reader.replica.screens.ReplicaSpreadItem
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.ReplicaPage
import se.synenia.prenly.domain.model.Title

/**
 * The issues a replica screen has loaded. Reading order is the context issue, then its inserted
 * issues; in continuous mode the issues next to the loaded ones in that order are the previous and
 * next issue.
 */
data class ReplicaScreenData(
    val contextIssueId: IssueIdentifier,
    val insertIssueIds: List<IssueIdentifier>,
    val issuesData: Map<IssueIdentifier, IssueData>,
) {
    /**
     * Reading order: the context issue first, then the inserts in their listed order.
     */
    private val order = listOf(contextIssueId) + insertIssueIds

    /**
     * A loaded issue missing from the order has index -1 and sorts first.
     */
    private val loadedInOrder = issuesData.values.sortedBy { order.indexOf(it.issue.identifier) }

    /**
     * Built once per instance; a copy with other issues builds its lists again.
     */
    private val pageItems by lazy { loadedInOrder.flatMap { it.items(ReplicaScreenMode.Page) } }
    private val spreadItems by lazy { loadedInOrder.flatMap { it.items(ReplicaScreenMode.Spread) } }

    fun items(mode: ReplicaScreenMode): List<ReplicaItem> = if (mode == ReplicaScreenMode.Page) pageItems else spreadItems

    val nextIssueId: IssueIdentifier?
        get() = order.getOrNull(order.indexOfLast { it in issuesData } + 1)

    val prevIssueId: IssueIdentifier?
        get() = order.indexOfFirst { it in issuesData }.takeIf { it > 0 }?.let { order[it - 1] }

    /**
     * One issue's items: its pages and spreads, then the inserted issues shown with it. An issue
     * with interstitial ads gets an ad item after the page or spread that holds the ad's page.
     */
    data class IssueData(
        val issue: Issue,
        val pageItems: List<ReplicaPageItem>,
        val spreadItems: List<ReplicaSpreadItem>,
        val insertPages: List<ReplicaAttachmentItem> = emptyList(),
        val insertSpreads: List<ReplicaAttachmentItem> = emptyList(),
        val interstitialAd: TitleInterstitialAd? = null,
        val title: Title? = null,
        val hasBeenOpenedAlready: Boolean = false,
    ) {
        fun attachments(mode: ReplicaScreenMode): List<ReplicaAttachmentItem> =
            if (mode == ReplicaScreenMode.Page) insertPages else insertSpreads

        fun items(mode: ReplicaScreenMode): List<ReplicaItem> {
            val items = mutableListOf<ReplicaItem>()
            // Ids of the ads already added in this call, handed to findAdForPage for each later
            // item.
            val placed = mutableListOf<String>()
            // The lists hold only page and spread items, so the cast holds.
            val pagesOf: (ReplicaItem) -> List<ReplicaPage> = { if (it is ReplicaSpreadItem) it.spread.pages else listOf((it as ReplicaPageItem).page) }
            for (item in if (mode == ReplicaScreenMode.Page) pageItems else spreadItems) {
                items.add(item)
                // A page finds its part through its spread index, a spread through its own index;
                // an unknown spread gives an empty part.
                val part = issue.replicaSpreads.getOrNull(if (item is ReplicaPageItem) item.spreadIndex else item.index)?.part.orEmpty()
                interstitialAd?.findAdForPage(part, pagesOf(item).map { it.pageNumber }, placed)?.forEach {
                    placed.add(it.ad.id)
                    // The ad item's index and page number are both the ad's page number.
                    items.add(InterstitialItem(issue.identifier, it.pageNumber, it.ad, it.pageNumber))
                }
            }
            // Inserted issues come after all of the issue's pages and ads.
            return items + attachments(mode)
        }
    }
}
