package se.synenia.media.reader.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** Runs work off the caller's thread: Dispatch.async.bg(job), or on the main thread: Dispatch.async.main(job). */
object Dispatch {
    @JvmField
    val async = Async()

    class Async {
        private val background = Executors.newCachedThreadPool()

        fun bg(job: Runnable) {
            background.execute(job)
        }

        fun main(job: Runnable) {
            Handler(Looper.getMainLooper()).post(job)
        }
    }
}
