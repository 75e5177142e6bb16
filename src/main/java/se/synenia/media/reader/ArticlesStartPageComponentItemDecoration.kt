package se.synenia.media.reader

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spacing between the tiles of a start-page list: half of it on each side of every tile. */
class ArticlesStartPageComponentItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Both neighbours add half, giving the full spacing between tiles: spacing 16 gives 8 + 8.
        // Integer division drops a remainder: 15 gives 7 + 7.
        outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
    }
}
