package se.synenia.media.reader.screens.mycontent.favorites

/*
 Something is either a favorite, holding its token, or not a favorite
 */

sealed class Favorite {
    /**
     * Holds the token alongside the flag, unlike NoFavorite, which carries nothing.
     */
    data class FavoriteData(
        val isFavorite : Boolean,
        val token : Any
    ) : Favorite()

    object NoFavorite : Favorite()
}
