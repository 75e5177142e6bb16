package se.synenia.media.reader.net.apiRequestHandle

import java.util.concurrent.Executors

/** Runs API requests one after another on their own background thread, in posting order. */
object ApiRequestHandler {
    /**
     * A single thread that is never shut down, so a job that blocks holds up every later one.
     */
    private val requests = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun postRequest(job: Runnable) {
        requests.execute(job)
    }
}
