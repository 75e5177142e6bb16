/*
 * Feeds a RecyclerView with replica overview items of three kinds: page spreads, the first-page
 * issue-info entry, and interstitial ads. setItems diffs the new list against the current one and
 * dispatches the changes before replacing the stored list. getItemViewType maps each item's class
 * to a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * item to the type its holder expects. Clicks go through internal forwarders that look up the
 * externally set listeners when the event happens, so listeners set or cleared after binding still
 * take effect.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import se.synenia.media.reader.R
import se.synenia.media.reader.replica.ReplicaOverviewSpread
import se.synenia.media.reader.replica.interstitials.InterstitialAdViewModel
import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem
import se.synenia.media.reader.screens.replicaoverview.adapter.items.InterstitialAdItem
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.InterstitialAdViewHolder
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.PageClickListener
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.PageViewHolder
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.ReplicaOverviewViewHolder
import se.synenia.prenly.domain.model.IssueIdentifier

class ReplicaOverviewAdapter(private val interstitialAdViewModel: InterstitialAdViewModel)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes that choose both the layout and the holder class in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_REPLICA_PAGE = 1
        private const val VIEW_TYPE_REPLICA_ISSUE_INFO = 2
        private const val VIEW_TYPE_INTERSTITIAL_AD = 3
    }

    private val items = mutableListOf<OverviewItem>()
    /**
     * Starts as a no-op, so holders always receive a non-null callback even if no listener is ever
     * set.
     */
    private var interstitialAdClickListener: (InterstitialAdItem) -> Unit = {}

    fun setInterstitialAdClickListener(interstitialAdClickListener: ((InterstitialAdItem) -> Unit)?) {
        // Passing null restores the no-op rather than storing null.
        this.interstitialAdClickListener = interstitialAdClickListener ?: {}
    }

    /**
     * The diff is computed while the old list is still intact; the stored list is then replaced
     * with a copy, so later changes to the caller's list do not reach the adapter.
     */
    fun setItems(items: List<OverviewItem>) {
        val diffUtil = ReplicaOverviewDiffUtil(items, this.items)
        val diffResult = DiffUtil.calculateDiff(diffUtil)
        diffResult.dispatchUpdatesTo(AdapterListUpdateCallback(this))
        this.items.clear()
        this.items.addAll(items)
    }

    /**
     * Returns null instead of throwing for out-of-range indexes, for example -1 or an index equal
     * to the item count.
     */
    fun getItemAt(index: Int): OverviewItem? {
        return if (index in items.indices) {
            items[index]
        } else {
            null
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any item that is neither a SpreadItem nor a FirstPageItem gets the ad type, so
        // onBindViewHolder assumes it is an InterstitialAdItem.
        return when (items[position]) {
            is SpreadItem -> VIEW_TYPE_REPLICA_PAGE
            is FirstPageItem -> VIEW_TYPE_REPLICA_ISSUE_INFO
            else -> VIEW_TYPE_INTERSTITIAL_AD
        }
    }

    /**
     * Reads pageClickListener when a click happens, so the same instance can be handed to every
     * holder; if no listener is set, the click is ignored.
     */
    private val internalPageClickListener: PageClickListener =
            PageClickListener { identifier, publicationId, pageNumber ->
                pageClickListener?.onPageClick(identifier, publicationId, pageNumber)
            }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder class follows from the view type of this position, so each cast matches the
        // item at that position.
        when (holder) {
            is PageViewHolder -> {
                val item = items[position] as SpreadItem
                holder.bind(item, item.isSelected, internalPageClickListener)
            }

            is ReplicaOverviewViewHolder -> {
                val item = items[position] as FirstPageItem
                holder.bind(
                    item,
                    item.isSelected,
                    showHideIssueListener,
                    internalPageClickListener
                )
            }

            is InterstitialAdViewHolder -> {
                val item = items[position] as InterstitialAdItem
                holder.bind(item, item.isSelected, interstitialAdClickListener)
            }
        }
    }

    /**
     * Forwards show and hide requests to issueHandlerListener, and drops them while it is null.
     */
    private val showHideIssueListener: ReplicaOverviewViewHolder.ShowHideClickListener =
            object : ReplicaOverviewViewHolder.ShowHideClickListener {
                override fun showIssues(issueIdentifier: IssueIdentifier) {
                    if (issueHandlerListener != null) {
                        issueHandlerListener!!.showIssues(issueIdentifier)
                    }
                }

                override fun hideIssues(issueIdentifier: IssueIdentifier) {
                    if (issueHandlerListener != null) {
                        issueHandlerListener!!.hideIssues(issueIdentifier)
                    }
                }
            }

    private var pageClickListener: PageClickListener? = null
    private var issueHandlerListener: IssueHandlerListener? = null

    fun setPageClickListener(pageClickListener: PageClickListener?) {
        this.pageClickListener = pageClickListener
    }

    fun setIssueHandlerListener(issueHandlerListener: IssueHandlerListener?) {
        this.issueHandlerListener = issueHandlerListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Unknown view types fall back to the spread layout, so a holder is always returned.
        return when (viewType) {
            VIEW_TYPE_REPLICA_ISSUE_INFO -> {
                val infoView = inflater.inflate(R.layout.item_replica_issue_title, parent, false)
                ReplicaOverviewViewHolder(infoView)
            }

            VIEW_TYPE_INTERSTITIAL_AD -> {
                val interstitialView =
                    inflater.inflate(R.layout.replica_overview_interstitial_ad, parent, false)
                InterstitialAdViewHolder(interstitialView, parent, interstitialAdViewModel)
            }

            VIEW_TYPE_REPLICA_PAGE -> {
                val spreadView = inflater.inflate(R.layout.replica_overview_spread, parent, false)
                PageViewHolder(spreadView)
            }

            else -> {
                val spreadView = inflater.inflate(R.layout.replica_overview_spread, parent, false)
                PageViewHolder(spreadView)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Only page holders are cleaned up here; the cast assumes the root of
        // replica_overview_spread is a ReplicaOverviewSpread.
        if (holder is PageViewHolder) {
            val spreadView = holder.itemView as ReplicaOverviewSpread
            spreadView.recycle()
        }
    }

    /**
     * Takes nullable identifiers, although the internal forwarder always passes a non-null one.
     */
    interface IssueHandlerListener {
        fun showIssues(issueIdentifier: IssueIdentifier?)
        fun hideIssues(issueIdentifier: IssueIdentifier?)
    }
}
