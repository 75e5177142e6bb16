/*
 * Binds a SpreadItem into a ReplicaOverviewSpread: it shows both page images, marks the selection,
 * dims the spread while it loads and reports taps to a PageClickListener.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import se.synenia.media.reader.replica.ReplicaOverviewSpread
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem

/** A spread in the page overview; a tap on either page picks that page. */
class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(item: SpreadItem, selected: Boolean, listener: PageClickListener) {
        // The item view must itself be a ReplicaOverviewSpread; any other view throws
        // ClassCastException.
        val spread = itemView as ReplicaOverviewSpread
        spread.setPages(item.leftMedia, item.rightMedia)
        spread.isActivated = selected
        // Half opacity while loading; the first-page holder uses the same constant.
        spread.alpha = if (item.isLoading) LOADING_ALPHA else 1f
        // A missing page gets number -1 from ItemFactory, and that value is passed on unchanged.
        spread.leftPage.setOnClickListener { listener.onPageClick(item.issueIdentifier, item.spreadId, item.leftPageNumber) }
        spread.rightPage.setOnClickListener { listener.onPageClick(item.issueIdentifier, item.spreadId, item.rightPageNumber) }
    }

    companion object {
        const val LOADING_ALPHA = 0.5f
    }
}
