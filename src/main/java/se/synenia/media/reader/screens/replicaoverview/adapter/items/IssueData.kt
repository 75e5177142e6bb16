package se.synenia.media.reader.screens.replicaoverview.adapter.items

import se.synenia.prenly.domain.model.IssueIdentifier

/** One issue's overview items; an issue not yet loaded shows only its first page. */
class IssueData(
    @JvmField val issueIdentifier: IssueIdentifier,
    val overviewItems: List<OverviewItem>,
    val isLoaded: Boolean,
) {
    /** A copy with other items. */
    fun setSpreads(items: List<OverviewItem>) = IssueData(issueIdentifier, items, isLoaded)
}
