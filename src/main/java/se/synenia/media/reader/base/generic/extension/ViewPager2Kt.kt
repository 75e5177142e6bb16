/*
 * Extends ViewPager2 so a D-pad left or right key-down moves the pager back or forward by one
 * page, returning true only when such a key was handled.
 */
package se.synenia.media.reader.base.generic.extension

import android.view.KeyEvent

import androidx.viewpager2.widget.ViewPager2

fun ViewPager2.handleKeyNavigation(keyCode: Int, event: KeyEvent): Boolean {
    event.takeIf { it.action == KeyEvent.ACTION_DOWN }?.let {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> currentItem - 1
            KeyEvent.KEYCODE_DPAD_RIGHT -> currentItem + 1
            else -> return false
        }.also { newPosition ->
            currentItem = newPosition
            currentItem = currentItem
            return true
        }
    }
    return false
}
