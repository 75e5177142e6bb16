package se.synenia.media.reader.widget

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageButton

/** An image button whose icon takes one colour: the reader's top bar buttons follow the display mode with it. */
class ColorImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs) {

    /**
     * ImageView applies this as SRC_ATOP, so every opaque pixel of the icon takes the colour; a
     * later call replaces it.
     */
    fun setColor(@ColorInt color: Int) = setColorFilter(color)
}
