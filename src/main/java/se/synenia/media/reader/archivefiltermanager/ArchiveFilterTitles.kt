package se.synenia.media.reader.archivefiltermanager

/** The titles filter: title id (as text) to whether it is selected; all selected when none stored. */
class ArchiveFilterTitles(
    val isAllTitlesSelected: Boolean,
    val archiveFilterTitles: Map<String, Boolean>,
)
