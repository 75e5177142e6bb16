package se.synenia.media.reader.touch_dispatcher

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.view.children
import kotlin.math.hypot

/**
 * Decides, for a layout, where each gesture goes: the topmost view under the finger with an action
 * of its own in the filter decides, else the filter's default action.
 */
class TouchEventDispatcher(activity: Activity, private val filter: DefaultReceiverFilter) {
    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private var action = filter.defaultAction
    private var target: View? = null
    private var down: MotionEvent? = null

    /**
     * Called by the layout with each touch event before its children see it. Returns the events
     * to hand on to the children: none while a gesture on an IGNORE view is still a tap, the held
     * down event and this one once it becomes a drag.
     */
    fun dispatch(root: ViewGroup, event: MotionEvent): List<MotionEvent> {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // A new gesture drops a down event still held from the last one.
            down?.recycle()
            down = null
            target = receiver(root, event.x, event.y)
            action = target?.let { filter.actionFor(it) } ?: filter.defaultAction
            if (action == StandardAction.IGNORE) {
                // A copy, as the system may reuse the event after this call.
                down = MotionEvent.obtain(event)
                return emptyList()
            }
        }
        val held = down
        if (action == StandardAction.IGNORE) {
            // Still a tap within touch slop of the down point: with slop 24 px, a move of 10,10
            // (14.1 px) stays held.
            if (held == null || hypot(event.x - held.x, event.y - held.y) < touchSlop) return emptyList()
            action = StandardAction.ACCEPT
            down = null
            // The held down goes first, so the children get a complete gesture.
            return listOf(held, event)
        }
        if (action == StandardAction.STEAL_FROM_PARENTS) stealFromParents(target)
        return listOf(event)
    }

    /** Keeps the rest of the gesture from the view's parents. */
    fun stealFromParents(view: View?) {
        view?.parent?.requestDisallowInterceptTouchEvent(true)
    }

    // The topmost visible view under the point that has an action of its own.
    private fun receiver(group: ViewGroup, x: Float, y: Float): View? {
        for (child in group.children.toList().asReversed()) {
            // Right and bottom edges are exclusive; child bounds are in the group's coordinates.
            if (child.visibility != View.VISIBLE || x < child.left || x >= child.right || y < child.top || y >= child.bottom) continue
            if (filter.actionFor(child) != null) return child
            if (child is ViewGroup) {
                // The point moved into the child's own coordinates, counting its scroll.
                receiver(child, x - child.left + child.scrollX, y - child.top + child.scrollY)?.let { return it }
            }
        }
        return null
    }
}
