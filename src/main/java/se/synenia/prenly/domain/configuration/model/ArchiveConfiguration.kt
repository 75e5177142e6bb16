package se.synenia.prenly.domain.configuration.model

import java.util.Date

/** Archive settings; a null earliest date leaves the date picker unbounded. */
data class ArchiveConfiguration(
    val isArchiveSearchAvailable: Boolean,
    val archiveTitleSingleSelect: Boolean,
    val archiveDatePickerEarliestDate: Date?,
)
