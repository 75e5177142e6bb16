package se.synenia.media.reader.utils

import android.content.res.Resources
import android.util.TypedValue
import android.view.View

object ViewUtils {
    /**
     * Uses the system display metrics and font scale, not an activity's; the result is truncated
     * toward zero.
     */
    @JvmStatic
    fun spToPx(sp: Double): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), Resources.getSystem().displayMetrics).toInt()

    /**
     * Example: 10 dp at density 2.75 is 27.5, truncated to 27 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics).toInt()

    @JvmStatic
    fun pxToDp(px: Int): Float = px / Resources.getSystem().displayMetrics.density

    /** Makes the next layout pass measure and lay out the view again, as when its text changed size. */
    @JvmStatic
    fun enforeReLayout(view: View) {
        // forceLayout marks this view to be measured again; requestLayout then asks its parents
        // for a layout pass.
        view.forceLayout()
        view.requestLayout()
    }
}
