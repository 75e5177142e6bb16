package se.synenia.media.reader.widget

import android.view.View
import android.view.ViewGroup

/** Iterates over the children of a view group. */
class ChildIterator(private val group: ViewGroup) : Iterator<View> {
    private var index = 0

    override fun hasNext(): Boolean = index < group.childCount

    /**
     * Past the last child getChildAt gives null, which becomes NoSuchElementException.
     */
    override fun next(): View = group.getChildAt(index++) ?: throw NoSuchElementException()
}
