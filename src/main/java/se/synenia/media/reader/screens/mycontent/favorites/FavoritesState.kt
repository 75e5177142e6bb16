/*
 * The favourites screen's state: the overview titles it lists.
 */
package se.synenia.media.reader.screens.mycontent.favorites

data class FavoritesState(val overviewtitles: List<OverviewTitle>)
