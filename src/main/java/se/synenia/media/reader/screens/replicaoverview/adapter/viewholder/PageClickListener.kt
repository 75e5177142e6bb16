/*
 * Tap callback from the overview view holders, given the issue, spread id and page number.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.viewholder

import se.synenia.prenly.domain.model.IssueIdentifier

fun interface PageClickListener {
    fun onPageClick(issueIdentifier: IssueIdentifier, spreadId: Int, pageNumber: Int)
}
