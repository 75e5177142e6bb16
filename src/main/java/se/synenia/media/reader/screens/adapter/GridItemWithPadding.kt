/*
 * Gives every cell the same inset on all four sides, so the gap between two neighbouring cells is
 * twice that inset.
 */
package se.synenia.media.reader.screens.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spaces the grid's cells 4 dp apart on every side. */
class GridItemWithPadding : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Dp is converted to pixels and truncated: at density 2.75 this is 11 px.
        val padding = (4 * view.resources.displayMetrics.density).toInt()
        outRect.set(padding, padding, padding, padding)
    }
}
