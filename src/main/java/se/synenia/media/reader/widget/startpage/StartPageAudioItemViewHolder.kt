/*
 * Inflates start_page_audio_item without attaching it, because RecyclerView attaches the row
 * itself, and looks up its views once. The adapter colours and fills the public views directly.
 * The spinner is private, and only bindButtons changes the buttons' icons, descriptions and
 * visibility.
 */
package se.synenia.media.reader.widget.startpage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import se.synenia.media.reader.R

/** A row of start_page_audio_item: an image, three texts, and play and queue buttons. */
class StartPageAudioItemViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.start_page_audio_item, parent, false)) {
    val image: ImageView = itemView.findViewById(R.id.item_image)
    val label: TextView = itemView.findViewById(R.id.item_label)
    val title: TextView = itemView.findViewById(R.id.item_title)
    val text: TextView = itemView.findViewById(R.id.item_text)
    val play: ImageButton = itemView.findViewById(R.id.play_button)
    val queue: ImageButton = itemView.findViewById(R.id.queue_button)
    private val progress: View = itemView.findViewById(R.id.audio_progress)

    /** A spinner replaces the play button while the audio loads. */
    fun bindButtons(isPlaying: Boolean, inQueue: Boolean, isLoading: Boolean) {
        val context = itemView.context
        // The play and pause icons come from the platform's own drawables, and the button's
        // description changes with them for accessibility.
        play.setImageResource(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        play.contentDescription = context.getString(if (isPlaying) R.string.pause else R.string.play)
        // INVISIBLE keeps the play button's space while loading, whereas the spinner is GONE and
        // takes no space when idle.
        play.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
        progress.visibility = if (isLoading) View.VISIBLE else View.GONE
        // The queue icon and its description both follow inQueue, so the button offers removal
        // when the item is queued and adding when it is not.
        queue.setImageResource(if (inQueue) R.drawable.ic_article_audio_queue_remove else R.drawable.ic_article_audio_queue_add)
        queue.contentDescription = context.getString(if (inQueue) R.string.remove_from_queue else R.string.add_to_queue)
    }
}
