/*
 * Enum pairing each statistics module kind with its string id.
 */
package se.synenia.storage.model.appconfig

@Suppress("EnumEntryName")
enum class StatisticsModuleTypeNew(val id: String) {
    PULSE("pulse"),
    PRENLYTICS("prenlytics"),
    UNKNOWN("")
}
