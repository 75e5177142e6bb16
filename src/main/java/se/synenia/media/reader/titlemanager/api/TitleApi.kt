/*
 * Declares the server calls the title manager makes. Each call returns an Observable of a
 * DataResult wrapping that call's payload, so callers read success or failure from the result
 * rather than from the stream's error channel.
 */
package se.synenia.media.reader.titlemanager.api

import io.reactivex.rxjava3.core.Observable
import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.prenly.domain.model.FavoriteTransferList
import se.synenia.prenly.domain.model.Title
import se.synenia.prenly.domain.model.TransferredFavorites
import se.synenia.prenly.domain.model.net.DataResult
import se.synenia.prenly.domain.response.EmptyResponse

/** The server calls of the title manager. */
interface TitleApi {
    /**
     * Both favourite calls send only the title id and return an EmptyResponse, so the DataResult
     * says only whether the call succeeded.
     */
    fun addFavoriteRequest(titleId: Int): Observable<DataResult<EmptyResponse>>

    fun removeFavoriteRequest(titleId: Int): Observable<DataResult<EmptyResponse>>

    fun requestTitleTransferList(): Observable<DataResult<FavoriteTransferList>>

    fun requestTitlesObservable(titleSelection: UserTitleSelection): Observable<DataResult<MutableList<Title>>>

    fun transferFavoriteTitles(): Observable<DataResult<TransferredFavorites>>
}
