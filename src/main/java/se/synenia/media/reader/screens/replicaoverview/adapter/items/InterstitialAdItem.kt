/*
 * A grid cell for an interstitial ad in the page overview, holding the selection, an optional
 * spread position, the ad, the page number and the issue.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items

import se.synenia.prenly.domain.model.InterstitialAd
import se.synenia.prenly.domain.model.IssueIdentifier

/** An interstitial ad placed after the page numbered pageNumber. */
data class InterstitialAdItem(
    override val isSelected: Boolean,
    val spreadPosition: Int?,
    val advertisement: InterstitialAd,
    val pageNumber: Int,
    val issueIdentifier: IssueIdentifier,
) : OverviewItem {
    /**
     * An ad belongs to no part.
     */
    override fun getBookmark(): Bookmark? = null
}
