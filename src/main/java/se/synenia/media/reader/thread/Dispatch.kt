package se.synenia.media.reader.thread

import java.util.concurrent.Executors

/** Runs work off the caller's thread: Dispatch.async.bg(job). */
object Dispatch {
    @JvmField
    val async = Async()

    class Async {
        private val background = Executors.newCachedThreadPool()

        fun bg(job: Runnable) {
            background.execute(job)
        }
    }
}
