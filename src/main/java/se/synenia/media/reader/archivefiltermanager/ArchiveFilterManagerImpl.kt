/*
 * Stores the archive title selection in Preferences as a set of id strings, and rebuilds the
 * filter from it against the cached titles.
 */
package se.synenia.media.reader.archivefiltermanager

import se.synenia.media.reader.database.TitleCache
import se.synenia.media.reader.utils.Preferences

/** Keeps the selected archive titles in Preferences; no stored selection means all titles. */
class ArchiveFilterManagerImpl : ArchiveFilterManager {
    override fun getArchiveFilterTitles(): ArchiveFilterTitles {
        if (!Preferences.hasArchiveFilterTitles()) return ArchiveFilterTitles(true, emptyMap())
        val selected = Preferences.getArchiveFilterTitles()
        // Every cached title gets an entry. For example, cached ids 3 and 7, with 7 stored, give
        // {"3": false, "7": true}. Stored ids of titles that are no longer cached are dropped.
        return ArchiveFilterTitles(false, TitleCache.getTitles().values.associate { "${it.id}" to ("${it.id}" in selected) })
    }

    override fun setSelectedTitles(titleIds: Set<Int>) {
        Preferences.setArchiveFilterTitles(titleIds.mapTo(HashSet()) { "$it" })
    }

    override fun resetIssueFilters() {
        Preferences.clearArchiveFilterTitles()
    }
}
