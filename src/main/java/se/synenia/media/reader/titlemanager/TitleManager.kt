/*
 * Contract for loading titles, tracking the user's chosen title and managing favorite titles. Most
 * state is offered two ways: as an Observable stream and as a synchronous snapshot, as with the
 * user title and favorites. Network-backed operations return a DataResult inside an Observable, so
 * callers handle success and failure from one stream.
 */
package se.synenia.media.reader.titlemanager

import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.prenly.domain.model.FavoriteTransferList
import se.synenia.prenly.domain.model.Title
import se.synenia.prenly.domain.model.TransferredFavorites
import se.synenia.prenly.domain.model.net.DataResult
import se.synenia.prenly.domain.response.EmptyResponse

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface TitleManager {

    /**
     * Observable of updated loaded titles
     */
    fun observeTitles(): Observable<List<Title>>

    /**
     * Observable of titles that user can choose from
     */
    fun observeUserPreferredTitleOptions(): Observable<List<Title>>

    /**
     * Returns whether the user can choose a preferred title
     */
    fun supportsUserSelectedTitle(): Observable<Boolean>

    fun observeUserTitle(): Observable<UserTitleSelection>
    fun getUserTitle(): UserTitleSelection
    fun setUserTitle(title: UserTitleSelection?): Completable

    fun favoriteTitlesStream(): Observable<FavoriteTitles>
    fun favoriteTitles(): FavoriteTitles
    fun favoriteTitlesIds(): Set<Int>

    /**
     * Unlike addFavorite and removeFavorite, this returns nothing and gives no result to observe.
     */
    fun setLocalFavorites(titleIds: List<Int>)
    fun clearData()

    fun transferFavorites(): Observable<DataResult<TransferredFavorites>>

    fun getFavoritesTransferList(): Observable<DataResult<FavoriteTransferList>>


    fun addFavorite(titleId: Int): Observable<DataResult<EmptyResponse>>
    fun removeFavorite(titleId: Int): Observable<DataResult<EmptyResponse>>

    fun loadTitles(): Observable<DataResult<List<Title>>>

    /**
     * Defaults to an empty list, so no title is a favorite.
     */
    data class FavoriteTitles(
        val favoriteTitleIds: List<Int> = emptyList()
    ) {
        // Scans the list from start to end; duplicate ids are allowed and do not change the
        // answer.
        fun isFavorite(titleId: Int): Boolean = favoriteTitleIds.contains(titleId)
    }

}
