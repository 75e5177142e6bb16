package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.response.EmptyResponse

/**
 * Stateless functions shared by every caller; the Unit answer is ignored.
 */
object ResponseMappers {
    /** An added favorite, without an answer body. */
    val addFavorites = Function<Unit, EmptyResponse> { EmptyResponse }
}
