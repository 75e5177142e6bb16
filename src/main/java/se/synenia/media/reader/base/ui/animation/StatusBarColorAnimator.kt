/*
 * Animates the window's status bar color with a ValueAnimator that interpolates ARGB from the
 * origin through the target colors and writes each frame's value to the status bar. Most methods
 * forward to the animator, and the fraction goes through ValueAnimatorCompat.
 */
package se.synenia.media.reader.base.ui.animation

import android.animation.ValueAnimator
import android.content.Context

import se.synenia.media.reader.base.generic.extension.getWindow

class StatusBarColorAnimator(
    context: Context,
    val originColor: Int,
    vararg targetColors: Int
) {

    /**
     * Null when the context yields no window, and frames then change nothing.
     */
    private val window = context.getWindow()

    private val animator = ValueAnimator.ofArgb(originColor, *targetColors).apply {
        addUpdateListener {
            window?.statusBarColor = it.animatedValue as Int
        }
    }

    var currentFraction: Float
        get() = ValueAnimatorCompat.getCurrentFraction(animator)
        set(value) {
            ValueAnimatorCompat.setCurrentFraction(animator, value)
        }


    var duration: Long
        get() = animator.duration
        set(value) {
            animator.duration = value
        }

    /**
     * Runs next to the built-in listener that sets the status bar color and does not replace it.
     */
    fun addUpdateListener(listener: ValueAnimator.AnimatorUpdateListener) {
        animator.addUpdateListener(listener)
    }

    fun cancel() {
        animator.cancel()
    }

    fun end() {
        animator.end()
    }

    fun pause() {
        animator.pause()
    }

    /**
     * Also removes the built-in status bar listener, so later frames no longer change the color.
     */
    fun removeAllUpdateListeners() {
        animator.removeAllUpdateListeners()
    }

    fun removeUpdateListener(listener: ValueAnimator.AnimatorUpdateListener) {
        animator.removeUpdateListener(listener)
    }

    fun start() {
        animator.start()
    }

    companion object {
        @JvmStatic
        fun ofArgb(context: Context, currentColor: Int, vararg targetColors: Int) =
            StatusBarColorAnimator(context, currentColor, *targetColors)

        @JvmStatic
        fun getCurrentStatusBarColor(ctx: Context): Int? =
            ctx.getWindow()?.statusBarColor
    }
}
