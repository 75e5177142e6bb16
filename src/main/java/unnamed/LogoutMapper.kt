/*
 * Turns the logout call's Unit result into the shared EmptyResponse; the input is never read.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.response.EmptyResponse

/** A logout without an answer body. */
class LogoutMapper : Function<Unit, EmptyResponse> {
    override fun apply(response: Unit): EmptyResponse = EmptyResponse

    companion object {
        @JvmField
        val INSTANCE = LogoutMapper()
    }
}
