/*
 * Converts an article's stored page format id into a PageFormatType constant.
 */
package se.synenia.media.reader.utils

import se.synenia.prenly.domain.model.ArticleInfo
import se.synenia.prenly.domain.model.ArticleInfo.PageFormatType

object ArticleInfoUtil {
    fun ArticleInfo.determinePageFormatType(): PageFormatType? {
        // Only two formats are recognised; any other id gives null.
        return when (pageFormatType) {
            PageFormatType.PRENLY_DOCUMENT.id -> PageFormatType.PRENLY_DOCUMENT
            PageFormatType.MUSTACHE_TEMPLATE.id -> PageFormatType.MUSTACHE_TEMPLATE
            else -> null
        }
    }
}
