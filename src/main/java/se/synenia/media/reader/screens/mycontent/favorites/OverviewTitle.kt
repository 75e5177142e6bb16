/*
 * Display row for one favorite title, and favorite defaults to NoFavorite when unset.
 */
package se.synenia.media.reader.screens.mycontent.favorites

import se.synenia.prenly.domain.model.Media

data class OverviewTitle(
    val titleId: Int,
    val displayName: String,
    val thumbnail: Media?,
    val favorite: Favorite = Favorite.NoFavorite,
)
