/*
 * Actions the favourites screen sends to its handler; IconClick carries an item id together with a
 * token of any type.
 */
package se.synenia.media.reader.screens.mycontent.favorites

sealed class FavoritesViewAction {
    data object Retry : FavoritesViewAction()
    data object ViewLoaded : FavoritesViewAction()
    data class LaunchTitlePageRequest(val titleId: Int) : FavoritesViewAction()
    data class TitleClickedLoaded(val titleId: Int) : FavoritesViewAction()
    data class IconClick(val itemId: Long, val token: Any) : FavoritesViewAction()
}
