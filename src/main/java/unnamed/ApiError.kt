package unnamed

import java.io.IOException
import retrofit2.HttpException
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenlyapi.api.model.ErrorTO

/** Why a backend call failed, as the repository tells the cases apart. */
sealed class ApiError {
    /**
     * The exception subscribers of a failed call receive.
     */
    abstract fun toException(): Throwable

    companion object {
        /** The error of a failed REST call. */
        fun of(e: Throwable): ApiError = when {
            // Checked before the body, so a 401 never reaches the code lookup.
            e is HttpException && e.code() == 401 -> UnauthorizedError
            e is HttpException -> {
                // A missing or unreadable body yields null code and message, falling back to the
                // HTTP message.
                val body = runCatching { objectMapper.readValue(e.response()?.errorBody()?.string(), ErrorTO::class.java) }
                of(body.getOrNull()?.code, body.getOrNull()?.message ?: e.message())
            }
            // Covers any IOException, including timeouts.
            e is IOException -> NoConnectionError(e)
            else -> OtherError(e)
        }

        /** The error of a JSON-RPC or REST answer, from its code and message. */
        fun of(code: String?, message: String?): ApiError = when (code) {
            "unauthorized" -> UnauthorizedError
            "purchase_validation_failed" -> PurchaseValidationError(message)
            else -> ServerError(code, message)
        }
    }
}

/** The user token was not accepted. */
object UnauthorizedError : ApiError() {
    override fun toException(): Throwable = HttpError.PrenlyHttpError()
}

class NoConnectionError(val cause: Throwable) : ApiError() {
    override fun toException(): Throwable = HttpError.ServerUnreachableError(cause)
}

/** The server refused a store purchase; value is its reason. */
class PurchaseValidationError(val value: String?) : ApiError() {
    override fun toException(): Throwable = HttpError.PurchaseValidationFailedError(value)
}

/** Any other error answer, by its code. */
class ServerError(val code: String?, val message: String?) : ApiError() {
    /**
     * Codes without their own case become a plain PrenlyHttpError carrying the message.
     */
    override fun toException(): Throwable = when (code) {
        "invalid_credentials" -> HttpError.ValidationFailedError(message)
        "max_user_tokens_reached" -> HttpError.MaxUserTokensReached(message)
        "access_denied" -> HttpError.AccessDeniedError(message)
        else -> HttpError.PrenlyHttpError(message)
    }
}

/** A failure that is not an answer of the server (e.g. an unreadable body). */
class OtherError(val cause: Throwable) : ApiError() {
    /**
     * Hands back the original throwable unchanged.
     */
    override fun toException(): Throwable = cause
}
