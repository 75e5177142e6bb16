package se.synenia.prenly.domain.model.net

/** Outcome of a request that returns no data; error is null on success. */
class ApiEmptyResponse private constructor(val error: Throwable?) {

    /**
     * Only success() and failure() build it, so error is null exactly on success.
     */
    fun indicatesSuccess(): Boolean = error == null

    companion object {
        @JvmStatic
        fun success(): ApiEmptyResponse = ApiEmptyResponse(null)

        @JvmStatic
        fun failure(error: Throwable): ApiEmptyResponse = ApiEmptyResponse(error)
    }
}
