/*
 * Implements TitleApi by handing each call to the injected Repository and returning its Observable
 * of DataResult unchanged. Only the titles request does work of its own: it turns a
 * UserTitleSelection into TitlesRequestParams before delegating. No state is kept between calls,
 * so results depend only on the repository.
 */
package se.synenia.media.reader.titlemanager.api

import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.prenly.domain.model.FavoriteTransferList
import se.synenia.prenly.domain.model.Repository
import se.synenia.prenly.domain.model.Title
import se.synenia.prenly.domain.model.TransferredFavorites
import se.synenia.prenly.domain.model.net.DataResult
import se.synenia.prenly.domain.model.net.jsonrpc.TitlesRequestParams
import se.synenia.prenly.domain.response.EmptyResponse

import io.reactivex.rxjava3.core.Observable

class TitleApiImpl (private val repository: Repository) : TitleApi {
    override fun addFavoriteRequest(titleId: Int): Observable<DataResult<EmptyResponse>> = repository.addFavorites(titleId)

    override fun removeFavoriteRequest(titleId: Int): Observable<DataResult<EmptyResponse>> = repository.removeFavorites(titleId)

    override fun requestTitleTransferList(): Observable<DataResult<FavoriteTransferList>> = repository.requestTitleTransferList()

    override fun requestTitlesObservable(titleSelection: UserTitleSelection): Observable<DataResult<MutableList<Title>>> {
        val builder = TitlesRequestParams.Builder()
        // Only a SelectedTitle sets a preferred title id on the builder; any other selection
        // leaves the builder untouched before build.
        when (titleSelection) {
            is UserTitleSelection.SelectedTitle -> builder.setPreferredTitleId(titleSelection.titleId)
            else -> { }
        }
        return repository.requestTitles(builder.build())
    }

    override fun transferFavoriteTitles(): Observable<DataResult<TransferredFavorites>> = repository.transferFavorites()
}
