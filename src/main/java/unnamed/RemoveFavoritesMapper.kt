/*
 * Turns the Unit that a remove call completes with into the shared EmptyResponse; the input is
 * never read.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.response.EmptyResponse

/** A removed favorite, without an answer body. */
class RemoveFavoritesMapper : Function<Unit, EmptyResponse> {
    override fun apply(response: Unit): EmptyResponse = EmptyResponse

    companion object {
        @JvmField
        val INSTANCE = RemoveFavoritesMapper()
    }
}
