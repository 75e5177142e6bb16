package se.synenia.media.reader.widget

import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout

/** Layout params of a MagicLayout child, which can be placed over a view elsewhere in the layout. */
class MagicLayoutParams(width: Int, height: Int) : FrameLayout.LayoutParams(width, height) {
    var relativeTo: View? = null
        private set
    var relativeRect: RectF? = null
        private set

    /** Places the child over rect, given in fractions of the view's width and height. */
    fun setRelativeTo(view: View, rect: RectF) {
        // View and rect are always set together, and the rect is held as given, not copied.
        relativeTo = view
        relativeRect = rect
    }
}
