package se.synenia.media.reader.utils

/**
 * The result list is presized and mutable.
 */
object ArrayUtils {
    /** A new list with convert applied to each element, in order. */
    @JvmStatic
    fun <T, R> convert(list: Collection<T>, convert: (T) -> R): MutableList<R> = list.mapTo(ArrayList(list.size), convert)
}
