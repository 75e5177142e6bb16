package se.synenia.media.reader.layout

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/** Scrolls a list until the target item sits in the middle of it. */
class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
    /**
     * Example: box 0–1000 and view 100–300 give 500 − 200 = 300, which moves the view's centre to
     * 500. snapPreference is ignored.
     */
    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
        (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2
}
