package se.synenia.media.reader.utils

import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

/**
 * The medium style follows the device's default locale at call time.
 */
object DateUtils {
    /** The date in the device locale's medium form ("Jan 5, 2024"); empty for no date. */
    @JvmStatic
    fun toMediumDateStamp(date: LocalDate?): String = date?.let { DateTimeFormat.mediumDate().print(it) } ?: ""
}
