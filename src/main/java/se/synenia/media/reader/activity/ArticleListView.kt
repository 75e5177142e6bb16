package se.synenia.media.reader.activity

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.synenia.media.reader.model.DisplayMode
import se.synenia.media.reader.model.ReaderSettingsValues
import se.synenia.media.reader.screens.articlereader.ArticleReaderViewModel

/** The reader's list of the articles, shown over the pages; a tap on an article picks it. */
class ArticleListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val list = RecyclerView(context)
    private var items: List<ArticleListItem> = emptyList()
    private var textColor = 0
    private var selectedColor = 0

    init {
        visibility = GONE
        isClickable = true
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = Adapter()
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun listState(state: ArticleReaderViewModel.ArticleListState) {
        items = state.items
        list.adapter?.notifyDataSetChanged()
    }

    fun setColorsForReaderSettings(values: ReaderSettingsValues) {
        setBackgroundColor(values.displayMode.getColor(DisplayMode.ColorType.backgroundColor, context))
        textColor = values.displayMode.getColor(DisplayMode.ColorType.foregroundColor, context)
        selectedColor = values.displayMode.getColor(DisplayMode.ColorType.accentColor, context)
        list.adapter?.notifyDataSetChanged()
    }

    fun isOpen(): Boolean = visibility == VISIBLE

    fun displayList() {
        visibility = VISIBLE
        val selected = items.indexOfFirst { it is ArticleListItem.ArticleListItemArticle && it.isSelected }
        if (selected >= 0) list.scrollToPosition(selected)
    }

    fun hideArticleList() {
        visibility = GONE
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = if (items[position] is ArticleListItem.ArticleListItemArticle) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 1) android.R.layout.simple_list_item_2 else android.R.layout.simple_list_item_1
            return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val title = holder.itemView.findViewById<TextView>(android.R.id.text1)
            when (val item = items[position]) {
                is ArticleListItem.ArticleListItemSummary -> {
                    title.text = item.label
                    title.setTypeface(null, Typeface.BOLD)
                    title.setTextColor(textColor)
                    holder.itemView.setOnClickListener(null)
                }
                is ArticleListItem.ArticleListItemArticle -> {
                    title.text = item.label
                    title.setTextColor(if (item.isSelected) selectedColor else textColor)
                    holder.itemView.findViewById<TextView>(android.R.id.text2).apply {
                        text = item.sectionAndPage
                        setTextColor(textColor)
                    }
                    holder.itemView.setOnClickListener { item.onClickListener?.onItemClicked(item.id, holder.bindingAdapterPosition) }
                }
            }
        }
    }
}
