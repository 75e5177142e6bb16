package se.synenia.media.reader.utils

/** A value for the UI that is to be handled once, for example a side effect kept in LiveData. */
open class UiOneTimeEvent<T>(private val content: T) {
    /**
     * Set by the first read. A null content cannot be told apart from one already handled.
     */
    private var handled = false

    /** The content the first time, null afterwards. */
    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}
