/*
 * Rows arrive as whole lists through setItems, which diffs them against the current list and sends
 * precise change notifications. onCreateViewHolder picks a holder for each view type, and
 * onBindViewHolder routes each row's clicks into one PublishSubject as PublicationPreviewActions.
 * Consumers subscribe to actionStream, or to the retry and My content streams filtered from it.
 * Header, loading, retry, big title and collapsible text rows span the whole grid width when the
 * layout manager is staggered.
 */
package se.synenia.media.reader.screens.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import se.synenia.media.reader.R
import se.synenia.media.reader.databinding.DialogConnectionErrorBinding
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.screens.ConnectionErrorViewUtil
import se.synenia.media.reader.screens.adapter.items.BigTitleItem
import se.synenia.media.reader.screens.adapter.items.CollapsibleTextItem
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem
import se.synenia.media.reader.screens.adapter.items.HeaderRole
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem
import se.synenia.media.reader.screens.adapter.items.LoadingArchiveItem
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem
import se.synenia.media.reader.screens.adapter.items.RemovableItem
import se.synenia.media.reader.screens.adapter.items.RetryArchiveItem
import se.synenia.media.reader.screens.adapter.items.SearchArticleItem
import se.synenia.media.reader.screens.adapter.items.SearchReplicaItem
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem
import se.synenia.media.reader.screens.adapter.viewholder.ArticleViewHolder
import se.synenia.media.reader.screens.adapter.viewholder.IssueViewHolder
import se.synenia.media.reader.screens.adapter.viewholder.ReplicaViewHolder
import se.synenia.media.reader.screens.titlesoverview.TitlesOverviewItemViewHolder
import se.synenia.prenly.domain.model.IssueIdentifier

/**
 * The rows of the archive, a title page and the downloads: issue covers, search hits, headers, a
 * loading and a retry row, a title and its description. Every click goes to actionStream.
 */
class PublicationPreviewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * What a click asks the screen to do; the adapter only emits these and does not act on them.
     */
    sealed class PublicationPreviewActions {
        data class OpenArticle(val issueIdentifier: IssueIdentifier, val articleId: Int) : PublicationPreviewActions()

        /**
         * Built from a SearchReplicaItem's page number, spread and search boxes.
         */
        data class OpenReplicaSpreadAction(
            val issueIdentifier: IssueIdentifier,
            val pageNo: Int,
            val spreadId: Int,
            val searchBoxes: ReplicaSearchBoxes?,
        ) : PublicationPreviewActions()

        data class OpenIssue(val item: PublicationPreviewBrowsableItem) : PublicationPreviewActions()

        data class DownloadClickAction(val item: PublicationPreviewBrowsableItem) : PublicationPreviewActions()

        data class DeleteClickAction(val item: RemovableItem) : PublicationPreviewActions()

        data object RetryClickAction : PublicationPreviewActions()

        data object OpenMyContentClickAction : PublicationPreviewActions()

        /**
         * collapse is the state requested, the opposite of the row's current isCollapsed.
         */
        data class CollapseTextClickAction(val item: CollapsibleTextItem, val collapse: Boolean) : PublicationPreviewActions()

        /**
         * token is the IconData token, or null when the row has no icon.
         */
        data class IconClickedAction(val itemId: Long, val token: Any?) : PublicationPreviewActions()

        data class TitleOverviewClickedAction(val titleId: Int) : PublicationPreviewActions()
    }

    /**
     * A PublishSubject reaches only current subscribers, so clicks made while nothing subscribes
     * are lost; hide() keeps callers from pushing actions in.
     */
    private val actions = PublishSubject.create<PublicationPreviewActions>()
    val actionStream: Observable<PublicationPreviewActions> = actions.hide()

    @JvmField
    val retryClickStream: Observable<PublicationPreviewActions.RetryClickAction> =
        actionStream.ofType(PublicationPreviewActions.RetryClickAction::class.java)

    @JvmField
    val myContentStream: Observable<PublicationPreviewActions.OpenMyContentClickAction> =
        actionStream.ofType(PublicationPreviewActions.OpenMyContentClickAction::class.java)

    private var items: List<PublicationPreviewAdapterItem> = emptyList()

    fun setItems(newItems: List<PublicationPreviewAdapterItem>) {
        // Computed before items is replaced, because the diff needs the old list.
        val diff = DiffUtil.calculateDiff(SearchArchiveDiffUtil(newItems, items))
        // Copied, so later changes to the caller's list cannot alter rows RecyclerView has already
        // been told about.
        items = ArrayList(newItems)
        // Dispatched after items is set, so the resulting getItemCount and bind calls see the new
        // list.
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    /**
     * Each row's own id, such as the hash of an issue identifier, or -2 for the loading row.
     */
    override fun getItemId(position: Int) = items[position].id

    /**
     * Any other item class falls to TYPE_COLLAPSIBLE_TEXT, so a new row class needs its own branch
     * here, in onCreateViewHolder and in onBindViewHolder.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is IssueArchiveItem -> TYPE_ISSUE
        is SearchArticleItem -> TYPE_ARTICLE
        is SearchReplicaItem -> TYPE_REPLICA
        is HeaderArchiveItem -> TYPE_HEADER
        is LoadingArchiveItem -> TYPE_LOADING
        is RetryArchiveItem -> TYPE_RETRY
        is TitleOverviewItem -> TYPE_TITLE_OVERVIEW
        is BigTitleItem -> TYPE_BIG_TITLE
        else -> TYPE_COLLAPSIBLE_TEXT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Inflated with the parent for layout params but not attached; RecyclerView attaches the
        // view itself.
        fun inflate(layout: Int) = inflater.inflate(layout, parent, false)
        val holder = when (viewType) {
            TYPE_ISSUE -> IssueViewHolder(inflate(R.layout.item_archive_issue))
            TYPE_ARTICLE -> ArticleViewHolder(inflate(R.layout.item_archive_article))
            // Replica hits reuse the article row layout with their own holder.
            TYPE_REPLICA -> ReplicaViewHolder(inflate(R.layout.item_archive_article))
            // Headers and collapsible text share one plain text layout; binding gives each its
            // look.
            TYPE_HEADER, TYPE_COLLAPSIBLE_TEXT -> TextHolder(inflate(R.layout.listitem_header))
            // The loading row needs no binding, so an anonymous holder is enough.
            TYPE_LOADING -> object : RecyclerView.ViewHolder(inflate(R.layout.item_archive_loading)) {}
            TYPE_RETRY -> RetryHolder(inflate(R.layout.dialog_connection_error))
            TYPE_TITLE_OVERVIEW -> TitlesOverviewItemViewHolder(inflate(R.layout.item_title_overview))
            else -> BigTitleHolder(inflate(R.layout.item_big_title))
        }
        // The safe cast yields null under any layout manager other than staggered, and the row is
        // then left unchanged.
        if (viewType in FULL_WIDTH_TYPES) {
            (holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch casts the holder to the class onCreateViewHolder made for that item's type,
        // so the two methods must stay in step.
        when (val item = items[position]) {
            is IssueArchiveItem -> (holder as IssueViewHolder).bind(
                item,
                { actions.onNext(PublicationPreviewActions.OpenIssue(it)) },
                { actions.onNext(PublicationPreviewActions.DownloadClickAction(it)) },
                { actions.onNext(PublicationPreviewActions.DeleteClickAction(it)) },
            )
            is SearchArticleItem -> (holder as ArticleViewHolder).bind(item) {
                actions.onNext(PublicationPreviewActions.OpenArticle(it.issueIdentifier, it.articleId))
            }
            is SearchReplicaItem -> (holder as ReplicaViewHolder).bind(item) {
                // The item's page number is passed before its spread id, matching the action's
                // field order.
                actions.onNext(PublicationPreviewActions.OpenReplicaSpreadAction(it.issueIdentifier, it.pageNumber, it.spreadId, it.searchBoxes))
            }
            is HeaderArchiveItem -> (holder as TextHolder).text.apply {
                text = item.title
                // Set on every bind, because a recycled view may still have the other role's
                // style.
                setTextAppearance(if (item.role == HeaderRole.Header) android.R.style.TextAppearance_Large else android.R.style.TextAppearance_Small)
                ViewCompat.setAccessibilityHeading(this, item.isAccessibilityHeading)
            }
            is RetryArchiveItem -> ConnectionErrorViewUtil.displayConnectionErrorView(
                item.cause,
                (holder as RetryHolder).binding,
                { actions.onNext(PublicationPreviewActions.OpenMyContentClickAction) },
                { actions.onNext(PublicationPreviewActions.RetryClickAction) },
                item.textColor,
            )
            is TitleOverviewItem -> (holder as TitlesOverviewItemViewHolder).bind(
                item,
                { actions.onNext(PublicationPreviewActions.TitleOverviewClickedAction(it.titleId)) },
                { actions.onNext(PublicationPreviewActions.IconClickedAction(it.id, it.iconData?.token)) },
            )
            is BigTitleItem -> (holder as BigTitleHolder).bind(item)
            is CollapsibleTextItem -> (holder as TextHolder).text.apply {
                text = item.text
                // Int.MAX_VALUE lifts the limit when expanded; with maxRows 3, a collapsed row
                // shows three lines.
                maxLines = if (item.isCollapsed) item.maxRows else Int.MAX_VALUE
                // The action only requests the opposite state; the row changes when the screen
                // sends an updated item through setItems.
                setOnClickListener { actions.onNext(PublicationPreviewActions.CollapseTextClickAction(item, !item.isCollapsed)) }
            }
        }
    }

    /**
     * Used by both header and collapsible text rows, which both bind into item_text.
     */
    private class TextHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.item_text)
    }

    private class RetryHolder(view: View) : RecyclerView.ViewHolder(view) {
        val binding: DialogConnectionErrorBinding = DialogConnectionErrorBinding.bind(view)

        init {
            // Overrides the height set by the inflated layout, so the row is only as tall as its
            // content.
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Inner, so its icon click can reach the adapter's actions subject.
     */
    private inner class BigTitleHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.item_text)
        private val icon: ImageButton = view.findViewById(R.id.item_icon)

        fun bind(item: BigTitleItem) {
            name.text = item.name
            val iconData = item.iconData
            // GONE rather than INVISIBLE, so a title without an icon leaves no empty space.
            icon.visibility = if (iconData == null) View.GONE else View.VISIBLE
            icon.setImageDrawable(iconData?.drawable)
            icon.contentDescription = iconData?.contentDescription
            // item.id and the token identify which row's icon was pressed.
            icon.setOnClickListener { actions.onNext(PublicationPreviewActions.IconClickedAction(item.id, iconData?.token)) }
        }
    }

    private companion object {
        /**
         * Returned by getItemViewType and switched on in onCreateViewHolder, so each value must
         * stay distinct.
         */
        const val TYPE_ISSUE = 1
        const val TYPE_ARTICLE = 2
        const val TYPE_REPLICA = 3
        const val TYPE_HEADER = 4
        const val TYPE_LOADING = 5
        const val TYPE_RETRY = 6
        const val TYPE_TITLE_OVERVIEW = 7
        const val TYPE_BIG_TITLE = 8
        const val TYPE_COLLAPSIBLE_TEXT = 9

        /** These take a whole row of the grid (TitlePageFragment's span lookup uses the same numbers). */
        val FULL_WIDTH_TYPES = setOf(TYPE_HEADER, TYPE_LOADING, TYPE_RETRY, TYPE_BIG_TITLE, TYPE_COLLAPSIBLE_TEXT)
    }
}
