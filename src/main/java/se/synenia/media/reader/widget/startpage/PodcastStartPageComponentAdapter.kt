/*
 * Shows podcast episodes as sideways tiles through a ListAdapter, with colours from a fixed
 * ItemStyleParameters. Colours are applied once, when a holder is created. Each bind then fills
 * the image, texts and buttons from the current item and wires the clicks to the three callbacks.
 * EpisodeDiff decides which rows are kept, moved or rebound when a new list is submitted.
 */
package se.synenia.media.reader.widget.startpage

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.bumptech.glide.Glide
import se.synenia.media.reader.R
import se.synenia.media.reader.base.generic.extension.formatAudioDuration
import se.synenia.media.reader.utils.formatDate

/** The episodes of the start page's podcast component, in the component's colours. */
class PodcastStartPageComponentAdapter(
    private val style: ItemStyleParameters,
    private val onPlayRead: (PodcastEpisodeItem, Boolean) -> Unit,
    private val onItemSelected: (PodcastEpisodeItem) -> Unit,
    private val onQueueForOfflineSelected: (PodcastEpisodeItem, Boolean) -> Unit,
) : ListAdapter<PodcastEpisodeItem, StartPageAudioItemViewHolder>(EpisodeDiff) {

    /**
     * All colours are Android colour ints, applied as given; isPodcastsComponent is carried but
     * not read in this adapter.
     */
    data class ItemStyleParameters(
        val backgroundColor: Int,
        val imageBorderColor: Int,
        val textLabelColor: Int,
        val titleColor: Int,
        val textColor: Int,
        val iconColor: Int,
        val queueIconColor: Int,
        val isPodcastsComponent: Boolean,
    )

    /**
     * The colours are the same for every row, so they are set only here; a recycled holder keeps
     * them, and onBindViewHolder never resets them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = StartPageAudioItemViewHolder(parent).apply {
        // Two rows scroll sideways, so a tile is a fixed part of the list's width.
        itemView.layoutParams.width = parent.resources.getDimensionPixelSize(R.dimen.start_page_podcast_item_width)
        itemView.setBackgroundColor(style.backgroundColor)
        image.setBackgroundColor(style.imageBorderColor)
        label.setTextColor(style.textLabelColor)
        title.setTextColor(style.titleColor)
        text.setTextColor(style.textColor)
        play.setColorFilter(style.iconColor)
        queue.setColorFilter(style.queueIconColor)
    }

    override fun onBindViewHolder(holder: StartPageAudioItemViewHolder, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context
        Glide.with(holder.image).load(item.artUri).placeholder(R.drawable.podcast_image).into(holder.image)
        // Reads as "date / duration" in capitals; the duration is cut to whole seconds before
        // formatting, so 90.7 s is passed as 90.
        holder.label.text = "${formatDate(item.date)} / ${formatAudioDuration(item.duration.inWholeSeconds.toInt(), context, "")}".uppercase()
        holder.title.text = item.title
        holder.text.text = item.description
        // The buttons follow the item's flags on every bind, so a changed isPlaying, inPlaylist or
        // isAudioLoading updates the icons once the row is rebound.
        holder.bindButtons(item.isPlaying, item.inPlaylist, item.isAudioLoading)
        holder.itemView.setOnClickListener { onItemSelected(item) }
        // Listeners are replaced on each bind so they capture this item. The Boolean is the
        // requested new state: a playing episode sends false (pause), and one already in the
        // playlist sends false (remove).
        holder.play.setOnClickListener { onPlayRead(item, !item.isPlaying) }
        holder.queue.setOnClickListener { onQueueForOfflineSelected(item, !item.inPlaylist) }
    }

    private object EpisodeDiff : DiffUtil.ItemCallback<PodcastEpisodeItem>() {
        /**
         * An episode is identified by both slugs, so episodes sharing a slug in different podcasts
         * are separate rows.
         */
        override fun areItemsTheSame(oldItem: PodcastEpisodeItem, newItem: PodcastEpisodeItem) =
            oldItem.slug == newItem.slug && oldItem.podcastSlug == newItem.podcastSlug

        /**
         * Any unequal field, for example a flipped isPlaying, makes DiffUtil rebind the row.
         */
        override fun areContentsTheSame(oldItem: PodcastEpisodeItem, newItem: PodcastEpisodeItem) = oldItem == newItem
    }
}
