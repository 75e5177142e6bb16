package se.synenia.media.reader.replica

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import se.synenia.prenly.domain.model.Media

/** A spread's two page thumbnails side by side in the page overview; a side without a page stays empty. */
class ReplicaOverviewSpread @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val leftPage = ImageView(context)
    val rightPage = ImageView(context)

    init {
        orientation = HORIZONTAL
        listOf(leftPage, rightPage).forEach {
            it.adjustViewBounds = true
            // Equal weights give each page half the row. adjustViewBounds sets each page's height
            // from its image's shape.
            addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun setPages(left: Media?, right: Media?) {
        show(leftPage, left)
        show(rightPage, right)
    }

    private fun show(view: ImageView, media: Media?) {
        // isVisible false means GONE, so that side takes no room in the row.
        view.isVisible = media != null
        if (media != null) Glide.with(this).load(media.thumbnailUrl ?: media.url).into(view)
    }

    /** Lets go of the thumbnails of a spread scrolled out of the overview. */
    fun recycle() {
        // Clears the loads made through Glide.with(this), so their bitmaps can be reused.
        Glide.with(this).clear(leftPage)
        Glide.with(this).clear(rightPage)
    }
}
