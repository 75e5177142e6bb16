package se.synenia.prenlyapi.api.model.request

/** A query value of several items: its text is the items joined by commas (none gives ""). */
class CommaSeparatedList<T>(private val items: List<T>?) {
    /**
     * A null list prints like an empty one, and each item prints through its own toString.
     */
    override fun toString(): String = items.orEmpty().joinToString(",")
}
