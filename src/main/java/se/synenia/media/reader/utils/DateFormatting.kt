package se.synenia.media.reader.utils

import java.text.DateFormat
import org.joda.time.LocalDate

/** A date in the device's medium style, such as "Jun 14, 2024". */
fun formatDate(date: LocalDate): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.toDate())
