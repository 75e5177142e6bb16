package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs repository requests: one at a time in order, or at once for immediate ones. */
class RequestExecutors private constructor() {
    /**
     * A single thread, so these requests run one at a time in submit order.
     */
    val requestExecutor: Executor = Executors.newFixedThreadPool(1)
    /**
     * Adds threads as needed, so immediate requests never wait behind others.
     */
    val immediateExecutor: Executor = Executors.newCachedThreadPool()

    companion object {
        private val executors by lazy { RequestExecutors() }

        @JvmStatic
        fun getInstance(): RequestExecutors = executors
    }
}
