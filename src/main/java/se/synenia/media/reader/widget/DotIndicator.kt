/*
 * Draws one dot per page in a row, at most nine at a time, with the dot nearest shownPosition in
 * the selected colour. setNumberOfDots re-measures and redraws. setCurrentDot moves the selection
 * either at once or by animating shownPosition over 200 ms, redrawing each frame. The window of
 * dots follows currentDot at once, while the highlight slides.
 */
package se.synenia.media.reader.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** A row of dots, one per page, the current one in the selected colour; many pages show a window of dots around the current one. */
class DotIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val radius = 3 * density
    private val spacing = 10 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var numberOfDots = 0
    private var currentDot = 0
    /**
     * Where the highlight is drawn: a float, so it can sit between dots while animating.
     */
    private var shownPosition = 0f
    private var defaultColor = Color.GRAY
    private var selectedColor = Color.BLACK
    private var animator: ValueAnimator? = null

    fun setNumberOfDots(count: Int) {
        numberOfDots = count
        requestLayout()
        invalidate()
    }

    fun setCurrentDot(dot: Int, animate: Boolean) {
        currentDot = dot
        animator?.cancel()
        if (animate) {
            // Starts from the position now shown, so a cancelled animation carries on from where
            // it stopped instead of jumping.
            animator = ValueAnimator.ofFloat(shownPosition, dot.toFloat()).setDuration(200).apply {
                addUpdateListener {
                    shownPosition = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            shownPosition = dot.toFloat()
            invalidate()
        }
    }

    fun setDefaultColor(color: Int) {
        defaultColor = color
        invalidate()
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each dot gets one spacing slot of width; the height is the dot's diameter plus one
        // density unit above and below.
        val dots = min(numberOfDots, MAX_DOTS)
        setMeasuredDimension(
            resolveSize((dots * spacing + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((2 * radius + 2 * density + paddingTop + paddingBottom).toInt(), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        // Centres a nine-dot window on currentDot, clamped to the ends. With 20 dots and
        // currentDot 15, first = max(0, min(11, 11)) = 11 and dots 11 to 19 are drawn. With 5
        // dots, first is 0 and last is 5.
        val first = max(0, min(currentDot - MAX_DOTS / 2, numberOfDots - MAX_DOTS))
        val last = min(numberOfDots, first + MAX_DOTS)
        val y = height / 2f
        for (dot in first until last) {
            // The dot nearest the animated position takes the selected colour.
            paint.color = if (abs(dot - shownPosition) < 0.5f) selectedColor else defaultColor
            // Each dot is centred in its slot, half a spacing from the slot's left edge.
            canvas.drawCircle(paddingLeft + (dot - first + 0.5f) * spacing, y, radius, paint)
        }
    }

    private companion object {
        const val MAX_DOTS = 9
    }
}
