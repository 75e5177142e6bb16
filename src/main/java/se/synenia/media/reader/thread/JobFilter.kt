package se.synenia.media.reader.thread

/** Picks queued jobs of a worker thread. */
fun interface JobFilter {
    /**
     * True for a job to be prioritized or removed.
     */
    fun matches(job: Runnable): Boolean
}
