package se.synenia.media.reader.utils

import se.synenia.prenly.domain.model.Title

object TitleUtils {
    /** Sorts in place by name, ignoring case. */
    @JvmStatic
    fun sortTitles(titles: MutableList<Title>) {
        // A title without a name sorts as empty, so first; the sort is stable, so equal names keep
        // their order.
        titles.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name.orEmpty() })
    }
}
