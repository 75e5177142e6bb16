package se.synenia.media.reader.screens.startpage.effects

/** Offer to move the favourite titles kept before login to the account: how many are new. */
data class ShowFavoritesEffect(val newFavorites: List<Int>) {
    /**
     * Counts every entry of newFavorites, duplicates included.
     */
    val newFavoritesCount: Int get() = newFavorites.size
}
