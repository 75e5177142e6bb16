package se.synenia.media.reader.widget

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.core.view.children
import kotlin.math.roundToInt
import se.synenia.media.reader.touch_dispatcher.TouchEventDispatcher

/**
 * A FrameLayout whose children can cover part of any view inside it: a child placed with
 * MagicLayoutParams.setRelativeTo follows that view as it is drawn (moved, scaled) before each
 * frame. Its touch listener sees every touch first; its TouchEventDispatcher then decides which
 * touches reach its children.
 */
class MagicLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var touchEventDispatcher: TouchEventDispatcher? = null
    private var touchListener: OnTouchListener? = null
    /**
     * Re-places relative children before every frame, so they follow moves and scaling that cause
     * no layout; returning true lets the frame draw.
     */
    private val follow = ViewTreeObserver.OnPreDrawListener {
        placeRelativeChildren()
        true
    }

    fun setTouchEventDispatcher(dispatcher: TouchEventDispatcher?) {
        touchEventDispatcher = dispatcher
    }

    override fun setOnTouchListener(listener: OnTouchListener?) {
        touchListener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener is kept here rather than passed to super, so it runs before the dispatcher
        // and consumes the event by returning true.
        if (touchListener?.onTouch(this, ev) == true) return true
        val dispatcher = touchEventDispatcher ?: return super.dispatchTouchEvent(ev)
        // The dispatcher may turn one event into several or none; each goes to the children, and
        // the event always counts as handled.
        dispatcher.dispatch(this, ev).forEach { super.dispatchTouchEvent(it) }
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(follow)
    }

    override fun onDetachedFromWindow() {
        // Removed on detach so the tree observer holds no reference to this layout.
        viewTreeObserver.removeOnPreDrawListener(follow)
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs after FrameLayout's layout so relative children end over their views instead of at
        // their gravity positions.
        placeRelativeChildren()
    }

    private fun placeRelativeChildren() {
        for (child in children) {
            val params = child.layoutParams as? MagicLayoutParams ?: continue
            val view = params.relativeTo ?: continue
            val rect = params.relativeRect ?: continue
            val bounds = boundsInLayout(view) ?: continue
            // Rect fractions scale the view's bounds: bounds 100 to 300 wide with rect.left 0.25
            // gives a left edge of 100 + 0.25 × 200 = 150.
            child.layout(
                (bounds.left + rect.left * bounds.width()).roundToInt(),
                (bounds.top + rect.top * bounds.height()).roundToInt(),
                (bounds.left + rect.right * bounds.width()).roundToInt(),
                (bounds.top + rect.bottom * bounds.height()).roundToInt(),
            )
        }
    }

    // The view's drawn bounds in this layout's coordinates; null when it is not inside this layout.
    private fun boundsInLayout(view: View): RectF? {
        val bounds = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())
        var current = view
        while (current !== this) {
            // The view's transform is applied before its position, then the parent's scroll is
            // undone, matching how each level draws.
            current.matrix.mapRect(bounds)
            bounds.offset(current.left.toFloat(), current.top.toFloat())
            val parent = current.parent as? View ?: return null
            bounds.offset(-parent.scrollX.toFloat(), -parent.scrollY.toFloat())
            current = parent
        }
        return bounds
    }
}
