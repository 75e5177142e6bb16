package se.synenia.media.reader.activity

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Lets a list row be swiped away to either side; onSwiped gets the row's adapter position. */
class SwipeToDismissItemTouchHelperCallback(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val onSwiped: (Int) -> Unit,
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    /**
     * The drag directions are 0, so no move is ever started here.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    /**
     * The position can be NO_POSITION (-1) when the row is no longer in the adapter.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = onSwiped(viewHolder.bindingAdapterPosition)
}
