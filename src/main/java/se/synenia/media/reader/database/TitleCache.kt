package se.synenia.media.reader.database

import java.util.concurrent.CopyOnWriteArrayList
import se.synenia.media.reader.job.FetchTitlesJob
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler
import se.synenia.media.reader.titlemanager.storage.TitleStorage
import se.synenia.prenly.domain.model.Title

/** The titles the app currently knows, by id, with listeners told of every new list. */
object TitleCache {
    fun interface TitlesChangeListener {
        fun onTitlesChanged(titles: MutableList<Title>)
    }

    /** Told the titles before and after an update from the server. */
    fun interface UpdateCallback {
        fun onUpdated(previous: List<Title>, current: List<Title>)
    }

    /**
     * The map is only ever replaced whole, never changed, so readers without the lock see one
     * complete list.
     */
    @Volatile
    private var titles: Map<Int, Title> = emptyMap()
    /**
     * Copy-on-write, so a listener may add or remove listeners during a notification.
     */
    private val listeners = CopyOnWriteArrayList<TitlesChangeListener>()

    /** A copy in the server's order. */
    @JvmStatic
    fun getTitles(): Map<Int, Title> = LinkedHashMap(titles)

    @JvmStatic
    fun getTitleIds(): List<Int> = titles.keys.toList()

    /** Starts with the title list saved last, then fetches the server's. */
    @JvmStatic
    fun initialize() {
        // Saved titles only fill an empty cache, so a list already set is not overwritten.
        if (titles.isEmpty()) setTitles(TitleStorage().getTitleList())
        update(true) { _, _ -> }
    }

    /** Fetches the titles from the server (the title manager sets them here); unless forced, only while none are known. */
    @JvmStatic
    fun update(force: Boolean, callback: UpdateCallback) {
        if (!force && titles.isNotEmpty()) return
        // Taken before the request, so the callback compares against the list as it stood then.
        val previous = titles.values.toList()
        ApiRequestHandler.postRequest(FetchTitlesJob { callback.onUpdated(previous, it) })
    }

    @JvmStatic
    fun getTitle(titleId: Int): Title? = titles[titleId]

    /** One list at a time: the listeners' streams may not be fed from two threads at once. */
    @JvmStatic
    @Synchronized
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
