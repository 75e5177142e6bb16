package se.synenia.media.reader.database

import java.util.concurrent.CopyOnWriteArrayList
import se.synenia.prenly.domain.model.Title

/** The titles the app currently knows, by id, with listeners told of every new list. */
object TitleCache {
    fun interface TitlesChangeListener {
        fun onTitlesChanged(titles: MutableList<Title>)
    }

    @Volatile
    private var titles: Map<Int, Title> = emptyMap()
    private val listeners = CopyOnWriteArrayList<TitlesChangeListener>()

    /** A copy in the server's order. */
    @JvmStatic
    fun getTitles(): Map<Int, Title> = LinkedHashMap(titles)

    @JvmStatic
    fun getTitle(titleId: Int): Title? = titles[titleId]

    @JvmStatic
    fun setTitles(newTitles: List<Title>) {
        titles = newTitles.associateByTo(LinkedHashMap()) { it.id }
        // Each listener gets its own list, which it may sort.
        listeners.forEach { it.onTitlesChanged(ArrayList(newTitles)) }
    }

    @JvmStatic
    fun addListener(listener: TitlesChangeListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: TitlesChangeListener) {
        listeners.remove(listener)
    }
}
