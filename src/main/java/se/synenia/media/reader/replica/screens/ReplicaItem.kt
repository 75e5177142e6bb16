package se.synenia.media.reader.replica.screens

import se.synenia.prenly.domain.model.InterstitialAd
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.ReplicaPage
import se.synenia.prenly.domain.model.ReplicaSpread

/** One page of the replica pager: a page, a spread, an interstitial ad or inserted issues. */
sealed interface ReplicaItem {
    /**
     * Together with the item's class, issueId and index identify an item across list updates; the
     * pager's item ids and the fragments' arguments are built from these three.
     */
    val issueId: IssueIdentifier
    val index: Int
}

/** A single page; index counts the issue's pages, spreadIndex is its spread's index. */
data class ReplicaPageItem(
    override val issueId: IssueIdentifier,
    override val index: Int,
    val page: ReplicaPage,
    val spreadIndex: Int,
) : ReplicaItem

/** A spread; pageIndexes are the indexes of its pages among the issue's pages. */
data class ReplicaSpreadItem(
    override val issueId: IssueIdentifier,
    override val index: Int,
    val spread: ReplicaSpread,
    val pageIndexes: List<Int>,
) : ReplicaItem

/** An interstitial ad shown after the page numbered pageNumber (also its index). */
data class InterstitialItem(
    override val issueId: IssueIdentifier,
    override val index: Int,
    val adToShowOnPage: InterstitialAd,
    val pageNumber: Int,
) : ReplicaItem

/** The checksums of the inserted issues' thumbnails. */
fun ReplicaAttachmentItem.checksums(): List<String?> = (attachments1 + attachments2).map { it.thumbnail?.checksum }
