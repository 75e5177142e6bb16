/*
 * Shows the archive filter buttons as a RecyclerView list and reports taps as item ids on a
 * stream. setItems only swaps the list and does not notify the adapter, so the caller must notify
 * it for the rows to change. Each FilterItem is built through its Builder, which starts out
 * enabled with every text and the colour unset.
 */
package se.synenia.media.reader.screens.archive.filteradapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import se.synenia.media.reader.R

/** The archive's filter buttons in a row; a click sends the item's id to itemClickStream. */
class FilterAdapter : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {
    /**
     * A PublishSubject, so only subscribers present at the moment of a click receive it; nothing
     * is replayed.
     */
    private val clicks = PublishSubject.create<Int>()

    /**
     * hide() keeps callers from pushing their own values into the subject.
     */
    @JvmField
    val itemClickStream: Observable<Int> = clicks.hide()

    private var items: List<FilterItem> = emptyList()

    fun setItems(items: ArrayList<FilterItem>) {
        this.items = items
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FilterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_archive_filter, parent, false))

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val item = items[position]
        holder.label.text = item.label
        holder.value.text = item.value
        holder.value.hint = item.placeholder
        // The value view is hidden only when there is neither a value nor a placeholder hint to
        // show.
        holder.value.visibility = if (item.value == null && item.placeholder == null) View.GONE else View.VISIBLE
        // The colour is applied only when one is given; otherwise the label keeps the colour it
        // already has.
        item.textColor?.let { holder.label.setTextColor(it) }
        holder.itemView.contentDescription = item.contentDescription
        // A disabled itemView does not fire its click listener, so a disabled filter sends no id
        // even though a listener is set on it.
        holder.itemView.isEnabled = item.enabled
        // The listener is replaced on each bind so that it emits the id of the current item.
        holder.itemView.setOnClickListener { clicks.onNext(item.id) }
    }

    class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.filter_label)
        val value: TextView = view.findViewById(R.id.filter_value)
    }

    class FilterItem(
        val id: Int,
        val label: String?,
        val value: String?,
        val contentDescription: String?,
        val placeholder: String?,
        val enabled: Boolean,
        val textColor: Int?,
    ) {
        /**
         * context is accepted but not used, and id is fixed when the Builder is created and copied
         * into the built item.
         */
        class Builder(@Suppress("UNUSED_PARAMETER") context: Context?, private val id: Int) {
            private var label: String? = null
            private var value: String? = null
            private var contentDescription: String? = null
            private var placeholder: String? = null
            private var enabled = true
            private var textColor: Int? = null

            fun setLabel(label: String) = apply { this.label = label }

            fun setValue(value: String) = apply { this.value = value }

            fun setContentDescription(text: String) = apply { contentDescription = text }

            fun setPlaceholder(text: String) = apply { placeholder = text }

            fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }

            fun setTextColor(color: Int) = apply { textColor = color }

            fun build() = FilterItem(id, label, value, contentDescription, placeholder, enabled, textColor)
        }
    }
}
