package se.synenia.media.reader.screens.archive.models

import se.synenia.media.reader.archivefiltermanager.DisplayDate
import se.synenia.media.reader.screens.archive.titleselectordialog.TitleFilterList

/** What the archive is filtered on: the search text, the titles and the date range. */
data class Filters(
    @JvmField val query: String,
    @JvmField val titles: TitleFilterList,
    @JvmField val fromDate: DisplayDate,
    @JvmField val toDate: DisplayDate,
) {
    /** True when a title selection or a date narrows the archive. */
    fun isNonQueryFilterSet(): Boolean = !titles.isAllSelected || fromDate.date != null || toDate.date != null
}
