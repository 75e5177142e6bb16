package se.synenia.media.reader.activity.articlereader

import android.view.View
import androidx.viewpager.widget.ViewPager
import se.synenia.media.reader.utils.AnimatedValue
import se.synenia.media.reader.widget.ReaderPager

/** Cross-fades from the page pager (0) to the single article pager over it (1). */
class AnimateBetweenPagers(private val primary: ReaderPager, private val secondary: ViewPager) : AnimatedValue() {
    override fun onValueUpdated(value: Float) {
        primary.alpha = 1 - value
        secondary.alpha = value
        // The pages under the single article do not page while it shows.
        primary.isPagingEnabled = value == 0f
        // Hides only at exactly 0, once fully faded. Making it visible again is up to whoever
        // starts the fade.
        if (value == 0f) secondary.visibility = View.GONE
    }
}
