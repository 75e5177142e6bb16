package se.synenia.media.reader.titlemanager

import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.prenly.domain.model.FavoriteTransferList
import se.synenia.prenly.domain.model.Title
import se.synenia.prenly.domain.model.TransferredFavorites
import se.synenia.prenly.domain.model.net.DataResult
import se.synenia.prenly.domain.response.EmptyResponse

import io.reactivex.rxjava3.core.Completable as ht0
import io.reactivex.rxjava3.core.Observable as iv4

interface TitleManager {

    /**
     * Observable of updated loaded titles
     */
    fun observeTitles(): iv4<List<Title>>

    /**
     * Observable of titles that user can choose from
     */
    fun observeUserPreferredTitleOptions(): iv4<List<Title>>

    /**
     * Returns whether the user can choose a preferred title
     */
    fun supportsUserSelectedTitle(): iv4<Boolean>

    fun observeUserTitle(): iv4<UserTitleSelection>
    fun getUserTitle(): UserTitleSelection
    /**
     * Null is accepted, which appears to clear the selection.
     */
    fun setUserTitle(title: UserTitleSelection?): ht0

    fun favoriteTitlesStream(): iv4<FavoriteTitles>
    fun favoriteTitles(): FavoriteTitles
    /**
     * Set form of the favorite ids for membership checks.
     */
    fun favoriteTitlesIds(): Set<Int>

    /**
     * Takes a list; duplicates are not removed here.
     */
    fun setLocalFavorites(titleIds: List<Int>)
    fun clearData()

    fun transferFavorites(): iv4<DataResult<TransferredFavorites>>

    fun getFavoritesTransferList(): iv4<DataResult<FavoriteTransferList>>


    fun addFavorite(titleId: Int): iv4<DataResult<EmptyResponse>>
    fun removeFavorite(titleId: Int): iv4<DataResult<EmptyResponse>>

    fun loadTitles(): iv4<DataResult<List<Title>>>

    /**
     * An empty list, the default, means no favorites.
     */
    data class FavoriteTitles(
        val favoriteTitleIds: List<Int> = emptyList()
    ) {
        // Linear scan; the set from favoriteTitlesIds() suits repeated lookups better.
        fun isFavorite(titleId: Int): Boolean = favoriteTitleIds.contains(titleId)
    }

}
