package se.synenia.media.reader.archivefiltermanager

/** The archive's stored titles filter. */
interface ArchiveFilterManager {
    fun getArchiveFilterTitles(): ArchiveFilterTitles

    /**
     * Replaces the whole stored selection with these ids.
     */
    fun setSelectedTitles(titleIds: Set<Int>)

    /** Back to all titles. */
    fun resetIssueFilters()
}
