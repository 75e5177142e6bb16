package se.synenia.prenlyapi.api.model.request

/** A query value naming a time span back from today by its ISO-8601 period, e.g. "P1Y". */
class Duration private constructor(private val offset: String) {
    override fun toString(): String = offset

    companion object {
        /**
         * JvmStatic lets Java call Duration.offset directly; the text is not checked.
         */
        @JvmStatic
        fun offset(offset: String): Duration = Duration(offset)
    }
}
