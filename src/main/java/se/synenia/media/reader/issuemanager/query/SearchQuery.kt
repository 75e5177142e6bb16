package se.synenia.media.reader.issuemanager.query

import org.joda.time.LocalDate

/** A free-text archive search over the enabled titles, optionally within a date range. */
data class SearchQuery(
    val enabledTitles: List<Int>,
    val queryText: String,
    val fromDate: LocalDate?,
    val toDate: LocalDate?
)
