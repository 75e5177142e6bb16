/*
 * A builder around a float ValueAnimator. The from and to calls store the range and duration,
 * addEndAction collects callbacks, and animate turns them into one run whose updates go to
 * onValueUpdated.
 */
package se.synenia.media.reader.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

/** A value animated from one number to another: from(a).to(b, seconds).addEndAction(r).animate(). */
abstract class AnimatedValue {
    private var from = 0.0
    private var to = 0.0
    private var seconds = 0.0
    private val endActions = mutableListOf<Runnable>()
    private var animator: ValueAnimator? = null

    abstract fun onValueUpdated(value: Float)

    fun from(value: Double): AnimatedValue = apply { from = value }

    fun to(value: Double, seconds: Double): AnimatedValue = apply {
        to = value
        this.seconds = seconds
    }

    fun addEndAction(action: Runnable): AnimatedValue = apply { endActions += action }

    /** Starts the animation, stopping one still running; end actions run once when it ends. */
    fun animate() {
        // Cancelling the previous animator still fires its end listener, so that run's own end
        // actions are not lost.
        animator?.cancel()
        // Copied and cleared, so actions added after this call belong to the next animate call,
        // not this one.
        val actions = endActions.toList()
        endActions.clear()
        // Seconds become milliseconds; for example, 0.25 gives 250.
        animator = ValueAnimator.ofFloat(from.toFloat(), to.toFloat()).setDuration((seconds * 1000).toLong()).apply {
            addUpdateListener { onValueUpdated(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = actions.forEach { it.run() }
            })
            start()
        }
    }
}
