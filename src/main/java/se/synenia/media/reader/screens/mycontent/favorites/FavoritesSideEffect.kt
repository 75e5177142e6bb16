/*
 * Effects of the favourites screen; the only one opens a title's page.
 */
package se.synenia.media.reader.screens.mycontent.favorites

sealed class FavoritesSideEffect {
    data class OpenTitlePageEffect(val titleId: Int) : FavoritesSideEffect()
}
