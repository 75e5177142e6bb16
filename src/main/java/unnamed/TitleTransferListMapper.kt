/*
 * Copies the current and previous title id lists from the transfer answer into a
 * FavoriteTransferList unchanged; it keeps no state, so one INSTANCE is shared.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.TitleTransferListTO
import se.synenia.prenly.domain.model.FavoriteTransferList

/** The favorites that a transfer would join. */
class TitleTransferListMapper : Function<TitleTransferListTO, FavoriteTransferList> {
    override fun apply(response: TitleTransferListTO): FavoriteTransferList = FavoriteTransferList(response.currentTitleIds, response.previousTitleIds)

    companion object {
        @JvmField
        val INSTANCE = TitleTransferListMapper()
    }
}
