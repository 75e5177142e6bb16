/*
 * Shows a queue of audio items in a RecyclerView through ListAdapter, which diffs each submitted
 * list on queueId and full equality to decide which rows to move or rebind. Each bound row sets
 * its title and subtitle, loads an optional thumbnail with Glide, and passes the item's queueId to
 * the constructor's callback when tapped. queueItemIdForItemPosition maps an adapter position back
 * to that id.
 */
package se.synenia.media.reader.activity

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import se.synenia.media.reader.R
import se.synenia.media.reader.audio.AudioPlayerView
import se.synenia.media.reader.audio.ImageData
import se.synenia.media.reader.databinding.ItemAudioQueueBinding

class AudioQueueAdapter(
    private val onQueueItemClickedListener: (id: Long) -> Unit
) : ListAdapter<AudioPlayerView.AudioQueueItemModel, AudioQueueAdapter.ItemViewHolder>(DiffCallback()) {

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(getItem(position), onQueueItemClickedListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = ItemAudioQueueBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemViewHolder(view)
    }

    /**
     * Reads the current list through getItem, so the position must be within the list last
     * submitted and diffed.
     */
    fun queueItemIdForItemPosition(position: Int): Long {
        return getItem(position).queueId
    }

    class DiffCallback : DiffUtil.ItemCallback<AudioPlayerView.AudioQueueItemModel>() {
        override fun areItemsTheSame(
            oldItem: AudioPlayerView.AudioQueueItemModel,
            newItem: AudioPlayerView.AudioQueueItemModel,
        ): Boolean {
            // Identity is the queueId alone, so an item whose title or thumbnail changes keeps its
            // row and is rebound rather than removed and reinserted.
            return oldItem.queueId == newItem.queueId
        }

        override fun areContentsTheSame(
            oldItem: AudioPlayerView.AudioQueueItemModel,
            newItem: AudioPlayerView.AudioQueueItemModel,
        ): Boolean {
            // Relies on the model's equals, so rows whose models compare equal are not rebound.
            return oldItem == newItem
        }
    }

    class ItemViewHolder(
        private val itemBinding: ItemAudioQueueBinding,
    ) : RecyclerView.ViewHolder(itemBinding.root) {
        /**
         * Both image kinds go through the same Glide chain; the headphones drawable is the
         * placeholder, shown while loading and when loading fails.
         */
        private fun loadThumbnail(imageData: ImageData) {
            Glide.with(itemBinding.root.context)
                .run {
                    when (imageData) {
                        is ImageData.ImageUrl -> load(imageData.url)
                        is ImageData.PrenlyImage -> load(imageData.issueMedia)
                    }
                }
                .dontAnimate()
                .placeholder(R.drawable.ic_audio_headphones)
                .into(itemBinding.thumbnail)
        }

        fun bind(item: AudioPlayerView.AudioQueueItemModel, onQueueItemClickedListener: (id: Long) -> Unit) {
            itemBinding.title.text = item.title
            itemBinding.subtitle.text = item.subtitle

            item.thumbnail?.let(::loadThumbnail)

            // The listener is replaced on every bind, so a recycled row always reports the queueId
            // of its current item.
            itemBinding.root.setOnClickListener {
                onQueueItemClickedListener(item.queueId)
            }
        }
    }
}
