package se.synenia.media.reader.base.generic.extension

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** The text of an HTML string, with its styles as spans. */
fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** The HTML with its paragraphs and line breaks taken out, for text shown as one block (an excerpt). */
fun cleanHtml(html: String): String = html.replace(Regex("</?(p|div|br)\\b[^>]*>", RegexOption.IGNORE_CASE), " ").trim()
