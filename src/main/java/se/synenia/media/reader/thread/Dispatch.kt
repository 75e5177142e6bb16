package se.synenia.media.reader.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs work off the caller's thread: Dispatch.async.bg(job), or on the main thread:
 * Dispatch.async.main(job), Dispatch.after(ms).main(job).
 */
object Dispatch {
    /**
     * Shared by Async.main and Delayed.main.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    val async = Async()

    /** Runs jobs on the main thread after delayMs. */
    @JvmStatic
    fun after(delayMs: Long) = Delayed(delayMs)

    class Async {
        // Unbounded cached pool: bg jobs start at once, in no fixed order, on an idle or new
        // thread.
        private val background = Executors.newCachedThreadPool()

        fun bg(job: Runnable) {
            background.execute(job)
        }

        fun main(job: Runnable) {
            mainHandler.post(job)
        }
    }

    class Delayed(private val delayMs: Long) {
        fun main(job: Runnable) {
            mainHandler.postDelayed(job, delayMs)
        }
    }
}
