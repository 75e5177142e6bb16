package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.response.EmptyResponse

/**
 * Any successful Unit answer maps to the one EmptyResponse value.
 */
object AccessMappers {
    /** Access granted: the answer has no body. */
    val checkAccess = Function<Unit, EmptyResponse> { EmptyResponse }
}
