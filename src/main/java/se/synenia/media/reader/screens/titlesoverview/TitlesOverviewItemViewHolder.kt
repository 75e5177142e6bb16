/*
 * Binds one TitleOverviewItem to a grid cell: its name, its thumbnail loaded through Glide at the
 * cell's width, and an icon button shown only when the item has icon data. Both clicks hand the
 * whole item back to the caller's lambdas.
 */
package se.synenia.media.reader.screens.titlesoverview

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import se.synenia.media.reader.R
import se.synenia.media.reader.net.GlideUtils
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem

/** A title's logo and name; onTitle on a click, onIcon on its favourite icon. */
class TitlesOverviewItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val image: ImageView = view.findViewById(R.id.title_logo)
    private val name: TextView = view.findViewById(R.id.title_text)
    private val icon: ImageButton = view.findViewById(R.id.item_icon)

    fun bind(item: TitleOverviewItem, onTitle: (TitleOverviewItem) -> Unit, onIcon: (TitleOverviewItem) -> Unit) {
        name.text = item.name
        // itemView.width is 0 until the cell has been laid out, so the thumbnail can be asked for
        // at width 0. A title with no thumbnail gives a null url, and the placeholder stays.
        val url = item.thumbnail?.let { GlideUtils.getMediaThumbnailGlideUrl(item.titleId, it, itemView.width) }
        Glide.with(image).load(url).placeholder(R.drawable.placeholder_issue).into(image)
        // The visibility is set on every bind so a recycled cell never keeps the previous item's
        // icon.
        icon.visibility = if (item.iconData == null) View.GONE else View.VISIBLE
        icon.setImageDrawable(item.iconData?.drawable)
        icon.contentDescription = item.iconData?.contentDescription
        // Both listeners are replaced on each bind, so a recycled cell reports the item it shows
        // now.
        icon.setOnClickListener { onIcon(item) }
        itemView.contentDescription = item.name
        itemView.setOnClickListener { onTitle(item) }
    }
}
