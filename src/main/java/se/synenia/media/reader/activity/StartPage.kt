package se.synenia.media.reader.activity

import se.synenia.media.reader.database.TitleCache

/** The checksum of the start page combined with the cached title ids. */
fun calculateStartPageWithTitlesChecksum(appConfigChecksum: String?, favorites: List<Int?>): String {
    return calculateStartPageCombinedChecksum(TitleCache.getTitleIds(), appConfigChecksum, favorites)
}

private fun calculateStartPageCombinedChecksum(titleIds: List<Int?>, appConfigChecksum: String?, favorites: List<Int?>): String {
    // Sums the three hash codes, so a change in any list or in the checksum usually changes the
    // result; a null checksum hashes like an empty string.
    return "${titleIds.hashCode() + (appConfigChecksum ?: "").hashCode() + favorites.hashCode()}"
}
