package se.synenia.media.reader.base.generic.extension

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** The text of an HTML string, with its styles as spans. */
fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
