package se.synenia.media.reader.screens.replicaoverview.adapter.viewholder

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import se.synenia.media.reader.R
import se.synenia.media.reader.replica.ReplicaOverviewSpread
import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem
import se.synenia.prenly.domain.model.IssueIdentifier

/**
 * An issue's first page in the page overview, under the issue's name when titles are shown. A tap
 * on the name shows or hides the issue's other pages; a tap on the page picks it.
 */
class ReplicaOverviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    interface ShowHideClickListener {
        fun showIssues(issueIdentifier: IssueIdentifier)
        fun hideIssues(issueIdentifier: IssueIdentifier)
    }

    private val title: TextView = itemView.findViewById(R.id.title_label)
    private val page: ReplicaOverviewSpread = itemView.findViewById(R.id.first_page)

    fun bind(item: FirstPageItem, selected: Boolean, showHideListener: ShowHideClickListener, pageListener: PageClickListener) {
        title.isVisible = item.showTitle()
        title.text = item.name
        title.setOnClickListener {
            if (item.isExpanded) showHideListener.hideIssues(item.issueIdentifier) else showHideListener.showIssues(item.issueIdentifier)
        }
        // The first page is drawn alone on the right side of the spread view, with the left side
        // empty.
        page.setPages(null, item.image)
        page.isActivated = selected
        // Uses the same loading opacity as the spreads.
        page.alpha = if (item.isLoading) PageViewHolder.LOADING_ALPHA else 1f
        // Only the right side is tappable, as that is where the page is drawn.
        page.rightPage.setOnClickListener { pageListener.onPageClick(item.issueIdentifier, item.spreadId, item.pageNumber) }
    }
}
