package se.synenia.media.reader.touch_dispatcher

import android.view.View

/** The action of each view id, and the action of views without one of their own. */
class DefaultReceiverFilter(val defaultAction: StandardAction) {
    private val actions = HashMap<Int, StandardAction>()

    fun actionForIds(action: StandardAction, vararg ids: Int) {
        // A later call for the same id replaces its action.
        ids.forEach { actions[it] = action }
    }

    /** The view's own action, or null when its id has none. */
    fun actionFor(view: View): StandardAction? = actions[view.id]
}
