package se.synenia.media.reader.issuemanager.query

import org.joda.time.LocalDate

/** The issues of the given titles, optionally within a date range. */
data class IssueQuery(val titleIds: List<Int>, val from: LocalDate?, val to: LocalDate?)
