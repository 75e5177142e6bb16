/*
 * True only when text has a non-whitespace character; null is false.
 */
package se.synenia.media.reader.utils

object StringUtils {
    @JvmStatic
    fun isNotBlankOrEmpty(text: String?): Boolean = !text.isNullOrBlank()
}
