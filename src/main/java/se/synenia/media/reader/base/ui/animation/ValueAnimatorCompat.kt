/*
 * Reads and sets a ValueAnimator's progress as a fraction of its duration, with a fallback below
 * API 22.
 */
package se.synenia.media.reader.base.ui.animation

import android.animation.ValueAnimator
import android.os.Build

internal class ValueAnimatorCompat private constructor() {
    companion object {
        @JvmStatic
        fun getCurrentFraction(animator: ValueAnimator): Float {
            // A non-positive duration reports a fraction of 0.
            val duration = animator.duration
            return if (duration > 0) {
                // E.g. 150 ms played of a 600 ms duration gives 0.25.
                animator.currentPlayTime.toFloat() / duration
            } else 0f
        }

        @JvmStatic
        fun setCurrentFraction(animator: ValueAnimator, fraction: Float) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                animator.setCurrentFraction(fraction)
            } else {
                // The fallback maps the fraction to a play time, e.g. 0.5 of 600 ms seeks to 300
                // ms.
                animator.currentPlayTime = (animator.duration * fraction).toLong()
            }
        }
    }
}
