package se.synenia.media.reader.utils

/** A Runnable that may be handed an argument before it runs. */
abstract class ParametrizedRunnable<T> : Runnable {
    /**
     * Null means no argument; a null argument cannot be told apart from none.
     */
    var args: T? = null

    fun hasArgs(): Boolean = args != null
}
