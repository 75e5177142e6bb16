/*
 * Offers a fixed list of speech rates in a modal popup anchored under a view. A tap on a row, or a
 * call to setSelection, snaps to the nearest listed rate, marks it and tells the listener. Text
 * and divider colours are stored and only applied when rows are bound or the popup is shown, so
 * set them before show.
 */
package se.synenia.media.reader.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow

/** A popup list of speech rates under an anchor view; picking one (or setSelection) tells the listener. */
class TtsSpeedSelector(private val context: Context) {
    fun interface OnTtsSpeedSelectedListener {
        fun onTtsSpeedSelected(speed: Float)
    }

    private val popup = ListPopupWindow(context)
    private var listener: OnTtsSpeedSelectedListener? = null
    private var textColor = Color.BLACK
    private var dividerColor = Color.LTGRAY

    init {
        // Rows are labelled from SPEEDS, for example "0.75x". getView recolours each row with the
        // current textColor when it is bound.
        popup.setAdapter(object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, SPEEDS.map { formatTtsSpeedLabel(it) }) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).also { (it as TextView).setTextColor(textColor) }
        })
        popup.isModal = true
        // Goes through setSelection, so a tap also notifies the listener before the popup closes.
        popup.setOnItemClickListener { _, _, position, _ ->
            setSelection(SPEEDS[position])
            popup.dismiss()
        }
    }

    fun setAnchorView(anchor: View) {
        popup.anchorView = anchor
        // The popup is 120 dp wide whatever the anchor's width.
        popup.width = (context.resources.displayMetrics.density * 120).toInt()
    }

    fun setOnTtsSpeedSelectedListener(listener: OnTtsSpeedSelectedListener) {
        this.listener = listener
    }

    /** Selects the listed rate nearest speed. */
    fun setSelection(speed: Float) {
        // The listed rate closest to speed: 1.1 gives 1, since 1 is 0.1 away and 1.25 is 0.15
        // away. On a tie, such as 0.875, minBy keeps the first rate, 0.75.
        val nearest = SPEEDS.minBy { kotlin.math.abs(it - speed) }
        popup.setSelection(SPEEDS.indexOf(nearest))
        // The listener is called on every selection, including ones set from code, with the
        // snapped rate.
        listener?.onTtsSpeedSelected(nearest)
    }

    fun setBackgroundColor(color: Int) = popup.setBackgroundDrawable(ColorDrawable(color))

    fun setDividerColor(color: Int) {
        dividerColor = color
    }

    fun setTextColor(color: Int) {
        textColor = color
    }

    fun show() {
        popup.show()
        // ListPopupWindow has no list view until it is shown, so the divider can only be set after
        // show.
        popup.listView?.apply {
            divider = ColorDrawable(dividerColor)
            dividerHeight = 1
        }
    }

    companion object {
        private val SPEEDS = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f).toList()

        /** For example 1.25 gives "1.25x" and 1 gives "1x". */
        @JvmStatic
        fun formatTtsSpeedLabel(speed: Float): String = formatTtsSpeedLabelShort(speed) + "x"

        /**
         * Whole rates drop the decimal: 2.0 gives "2", while 0.75 stays "0.75".
         */
        @JvmStatic
        fun formatTtsSpeedLabelShort(speed: Float): String =
            if (speed == speed.toInt().toFloat()) speed.toInt().toString() else speed.toString()
    }
}
