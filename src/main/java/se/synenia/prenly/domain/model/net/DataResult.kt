package se.synenia.prenly.domain.model.net

/**
 * Result of one request: data on success, error on failure. Java reads both as fields and also
 * calls getData(). A failure's data is null even where T is declared non-null, so read data only
 * after indicatesSuccess().
 */
class DataResult<T>(@JvmField val data: T, @JvmField val error: Throwable?) {

    fun getData(): T = data

    fun indicatesSuccess(): Boolean = error == null

    companion object {
        /**
         * A null data passed here still counts as success.
         */
        @JvmStatic
        fun <T> success(data: T): DataResult<T> = DataResult(data, null)

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> failure(error: Throwable): DataResult<T> = DataResult(null as T, error)
    }
}
