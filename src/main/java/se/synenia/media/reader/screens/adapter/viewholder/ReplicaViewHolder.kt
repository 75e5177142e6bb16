/*
 * Binds a replica-page search hit into a list row. It fills the text views, shows the loading
 * holder while the hit is loading, loads a thumbnail through Glide sized to the row width, and
 * sends taps on the inner holder to the listener. The views are looked up once in the constructor
 * and reused on every bind.
 */
package se.synenia.media.reader.screens.adapter.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import se.synenia.media.reader.R
import se.synenia.media.reader.net.GlideUtils
import se.synenia.media.reader.screens.adapter.items.SearchReplicaItem
import se.synenia.media.reader.screens.adapter.viewholder.listeners.ItemClickListener
import se.synenia.media.reader.utils.DateUtils

/** A search hit on a replica page: title, date, the text around the hit and the page number. */
class ReplicaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val image: ImageView = view.findViewById(R.id.issue_item_image)
    private val title: TextView = view.findViewById(R.id.issue_item_title_text)
    private val date: TextView = view.findViewById(R.id.issue_item_date)
    private val excerpt: TextView = view.findViewById(R.id.issue_item_excerpt)
    private val footer: TextView = view.findViewById(R.id.issue_item_page_footer)
    private val loading: View = view.findViewById(R.id.archive_cell_loading_holder)

    /**
     * Every view is set on each call, because the holder is recycled for other hits.
     */
    fun bind(item: SearchReplicaItem, listener: ItemClickListener<SearchReplicaItem>) {
        title.text = item.titleName
        // A null publication date leaves the date view empty.
        date.text = item.issuePublicationDate?.let { DateUtils.toMediumDateStamp(it) }
        excerpt.text = item.excerpt
        footer.text = itemView.context.getString(se.synenia.media.reader.base.R.string.page_x, item.pageNumber)
        loading.visibility = if (item.isLoading) View.VISIBLE else View.GONE
        // itemView.width is 0 until the row has been laid out, so the first bind can ask for a
        // thumbnail of width 0.
        val url = item.media?.let { GlideUtils.getMediaThumbnailGlideUrl(item.issueIdentifier.titleId, it, itemView.width) }
        image.visibility = if (url == null) View.GONE else View.VISIBLE
        // Glide is called even when url is null, so a request left over from the row's previous
        // hit is replaced.
        Glide.with(image).load(url).placeholder(R.drawable.placeholder_article).into(image)
        // The listener goes on the inner holder, not on itemView, and is replaced on every bind so
        // that it captures the current item.
        itemView.findViewById<View>(R.id.archive_article_cell_inner_holder).setOnClickListener { listener.onClick(item) }
    }
}
