package se.synenia.media.reader.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import se.synenia.media.reader.model.DisplayMode
import se.synenia.media.reader.model.ReaderSettingsValues
import se.synenia.media.reader.reader.Reader
import se.synenia.media.reader.utils.ColorUtils

/** A text view of an article page: it follows the reader settings and shows which paragraph is read aloud. */
class ReaderTextView(context: Context) : AppCompatTextView(context) {
    /** The paragraph of the page the text is, counted from the page's first fragment. */
    private var paragraphIndex = 0
    var reader: Reader? = null

    /** Text size relative to body text, and the typeface style. */
    var textScale = 1f
    var textStyle = Typeface.NORMAL

    private var accentColor = Color.TRANSPARENT

    init {
        setTextIsSelectable(false)
        movementMethod = object : LinkMovementMethod() {
            override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
                // A tap on a link stops reading aloud before the link opens.
                if (event.action == MotionEvent.ACTION_UP) {
                    val offset = widget.getOffsetForPosition(event.x, event.y)
                    // getOffsetForPosition gives the nearest character, so a tap just past a
                    // link's end can still count as on the link.
                    if (buffer.getSpans(offset, offset, ClickableSpan::class.java).isNotEmpty()) reader?.onUrlSpanClicked()
                }
                return super.onTouchEvent(widget, buffer, event)
            }
        }
    }

    fun setParagraphIndex(index: Int) {
        paragraphIndex = index
    }

    fun applyValues(values: ReaderSettingsValues) {
        // textScale multiplies the settings' size: a scale of 1.5 on 18 sp gives 27 sp.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, values.textSize() * textScale)
        setLineSpacing(0f, values.lineSpacing)
        setTypeface(values.typeface, textStyle)
        setTextColor(values.displayMode.getColor(DisplayMode.ColorType.foregroundColor, context))
        setLinkTextColor(values.displayMode.getColor(DisplayMode.ColorType.accentColor, context))
        // Kept for setHighlighted, which has no settings values to read the colour from.
        accentColor = values.displayMode.getColor(DisplayMode.ColorType.accentColor, context)
    }

    /** Marks the paragraph being read aloud with a light accent background. */
    fun setHighlighted(highlighted: Boolean) {
        // Uses the accent colour from the last applyValues call.
        setBackgroundColor(if (highlighted) ColorUtils.setAlpha(accentColor, 0.15f) else Color.TRANSPARENT)
    }
}
