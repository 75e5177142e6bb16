package se.synenia.media.reader.thread

/**
 * A thread that runs queued jobs one at a time, first in first out; jobs can be moved to the front
 * or taken out of the queue, and stopping hands the jobs still queued to a listener.
 */
abstract class WorkerThread(private val name: String) {
    fun interface OnJobRemovedListener {
        fun onJobRemoved(job: Runnable)
    }

    private val queue = ArrayDeque<Runnable>()
    private val lock = Object()
    private var thread: Thread? = null

    fun startThread() = synchronized(lock) {
        thread = Thread({ loop() }, name).apply { start() }
    }

    fun addLast(job: Runnable?) = synchronized(lock) {
        if (job != null) queue.addLast(job)
        // Wakes the loop; a null job is dropped but still wakes it.
        lock.notifyAll()
    }

    /** Moves the matching jobs to the front, keeping their order. */
    fun prioritize(filter: JobFilter?) = synchronized(lock) {
        if (filter == null) return@synchronized
        val first = queue.filter { filter.matches(it) }
        queue.removeAll(first)
        // Example: queue A,b,C,d with A and C matching becomes A,C,b,d.
        queue.addAll(0, first)
    }

    fun remove(filter: JobFilter?, listener: OnJobRemovedListener?) = synchronized(lock) {
        val removed = queue.filter { filter == null || filter.matches(it) }
        queue.removeAll(removed)
        // The listener gets removed jobs in queue order, still under the lock.
        removed.forEach { listener?.onJobRemoved(it) }
    }

    fun stopThread(listener: OnJobRemovedListener?) {
        // The loop ends once the running job returns; queued jobs go to the listener instead of
        // running.
        synchronized(lock) { thread?.interrupt(); thread = null }
        remove(null, listener)
    }

    private fun loop() {
        while (true) {
            val job = synchronized(lock) {
                while (queue.isEmpty()) {
                    if (Thread.currentThread().isInterrupted) return
                    try { lock.wait() } catch (e: InterruptedException) { return }
                }
                queue.removeFirst()
            }
            job.run()
            if (Thread.currentThread().isInterrupted) return
        }
    }
}
