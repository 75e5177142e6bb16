package se.synenia.media.reader.model.articlereader

/** A fragment that holds resources while its view is shown: recycle() releases them, restore() takes them again. */
interface RecyclableFragment {
    fun recycle()

    /**
     * Called after recycle() to take back what recycle() let go of.
     */
    fun restore()
}
