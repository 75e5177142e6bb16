package se.synenia.prenly.domain.model

/** Errors the backend calls report; callers tell them apart by type. */
sealed class HttpError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    /** The user has no access to the requested content. */
    class AccessDeniedError(message: String? = null) : HttpError(message)

    /** The server could not be reached; cause holds the network exception. */
    class ServerUnreachableError(cause: Throwable? = null) : HttpError(cause?.message, cause)

    /** Login rejected: wrong customer number, email or password. */
    class ValidationFailedError(message: String? = null) : HttpError(message)

    /** Login rejected because the account has too many signed-in devices. */
    class MaxUserTokensReached(message: String? = null) : HttpError(message)

    /** The backend rejected a store purchase; this answer is final. */
    class PurchaseValidationFailedError(message: String? = null) : HttpError(message)

    /** Any other error answer; message is the server's text for the user. */
    class PrenlyHttpError(message: String? = null) : HttpError(message)
}
