/*
 * Binds each article row: thumbnail, a section and duration label, headline, excerpt and play and
 * queue buttons. Taps are passed back as callbacks with the article id, plus the issue identifier
 * for opening. ListAdapter diffs each submitted list by article id, and the whole item, to rebind
 * only rows that changed.
 */
package se.synenia.media.reader.widget.startpage

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.bumptech.glide.Glide
import se.synenia.media.reader.R
import se.synenia.media.reader.base.generic.extension.formatAudioDuration
import se.synenia.media.reader.imageloader.IssueMediaThumbnail
import se.synenia.prenly.domain.model.IssueIdentifier

/** The articles of a start-page articles component: open one, play it, queue it. */
class ArticlesStartPageComponentAdapter(
    private val onPlay: (Long) -> Unit,
    private val onQueue: (Long) -> Unit,
    private val onOpen: (IssueIdentifier, Long) -> Unit,
) : ListAdapter<ArticlesStartPageComponentAdapter.ArticleItemData, StartPageAudioItemViewHolder>(ArticleDiff) {

    /** isLoading: the article's issue is being opened; isAudioLoading: its audio is on the way to the player. */
    data class ArticleItemData(
        val articleId: Long,
        val issueIdentifier: IssueIdentifier,
        val sectionName: String,
        val pageNumber: Int?,
        val duration: Int?,
        val headline: String,
        val excerpt: String,
        val thumbnail: IssueMediaThumbnail?,
        val hasAudio: Boolean,
        val isPlaying: Boolean,
        val isInQueue: Boolean,
        val isLoading: Boolean,
        val isAudioLoading: Boolean,
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = StartPageAudioItemViewHolder(parent)

    override fun onBindViewHolder(holder: StartPageAudioItemViewHolder, position: Int) {
        val item = getItem(position)
        /**
         * The placeholder drawable shows while the thumbnail loads.
         */
        Glide.with(holder.image).load(item.thumbnail).placeholder(R.drawable.placeholder_article).into(holder.image)
        val duration = item.duration?.let { formatAudioDuration(it, holder.itemView.context, "") }
        /**
         * An empty section name or a null duration is left out. For example, "Sport" and a
         * duration give "SPORT / " followed by the upper-cased duration, and neither gives an
         * empty label.
         */
        holder.label.text = listOfNotNull(item.sectionName.ifEmpty { null }, duration).joinToString(" / ").uppercase()
        holder.title.text = item.headline
        holder.text.text = item.excerpt
        /**
         * The third argument is true while the article's issue or its audio is loading.
         */
        holder.bindButtons(item.isPlaying, item.isInQueue, item.isLoading || item.isAudioLoading)
        /**
         * Articles without audio get no play or queue button.
         */
        if (!item.hasAudio) {
            holder.play.visibility = View.GONE
            holder.queue.visibility = View.GONE
        }
        /**
         * Listeners are set again on each bind, so they always act on the item now shown in this
         * recycled holder.
         */
        holder.itemView.setOnClickListener { onOpen(item.issueIdentifier, item.articleId) }
        holder.play.setOnClickListener { onPlay(item.articleId) }
        holder.queue.setOnClickListener { onQueue(item.articleId) }
    }

    private object ArticleDiff : DiffUtil.ItemCallback<ArticleItemData>() {
        /**
         * Rows match by article id. Any change in a field, such as isPlaying or isAudioLoading,
         * counts as changed content and rebinds the row.
         */
        override fun areItemsTheSame(oldItem: ArticleItemData, newItem: ArticleItemData) = oldItem.articleId == newItem.articleId
        override fun areContentsTheSame(oldItem: ArticleItemData, newItem: ArticleItemData) = oldItem == newItem
    }
}
