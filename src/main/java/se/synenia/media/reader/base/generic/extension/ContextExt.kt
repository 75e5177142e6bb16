package se.synenia.media.reader.base.generic.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** The window of the activity this context is or wraps; null for other contexts. */
fun Context.getWindow(): Window? = when (this) {
    is Activity -> window
    is ContextWrapper -> baseContext?.getWindow()
    else -> null
}

/**
 * Resolves the color against the context's theme; an unknown id throws
 * Resources.NotFoundException.
 */
fun @receiver:ColorRes Int.toResolvedColor(context: Context): Int = ContextCompat.getColor(context, this)
