package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The archive settings of the app configuration; the earliest date is "yyyy-MM-dd". */
@Serializable
data class ArchiveStorage(
    @SerialName("search_available")
    val searchAvailable: Boolean = false,
    @SerialName("title_single_select")
    val titleSingleSelect: Boolean = false,
    @SerialName("date_picker_earliest_date")
    val datePickerEarliestDate: String? = null,
)
