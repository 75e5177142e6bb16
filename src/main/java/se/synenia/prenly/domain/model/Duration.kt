package se.synenia.prenly.domain.model

import org.joda.time.Period

/**
 * A time span back from today; offset is its ISO-8601 period, for example "P1Y" or "P1M2D".
 */
data class Duration(val years: Int = 0, val months: Int = 0, val weeks: Int = 0, val days: Int = 0) {
    /**
     * For example, years 1 and days 2 give "P1Y2D". All zero gives "PT0S".
     */
    val offset: String
        get() = Period(years, months, weeks, days, 0, 0, 0, 0).toString()
}
