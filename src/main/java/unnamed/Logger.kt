package unnamed

import timber.log.Timber

/** The app's log calls over Timber. Most of their messages were lost to the minifier; what is left is logged. */
object Logger {
    /**
     * Arguments are joined with ", "; error("a", 3) logs "a, 3".
     */
    @JvmStatic fun error(vararg args: Any?) = Timber.e(args.joinToString())
    @JvmStatic fun warn(vararg args: Any?) = Timber.w(args.joinToString())
    @JvmStatic fun info(vararg args: Any?) = Timber.i(args.joinToString())
    @JvmStatic fun debug(vararg args: Any?) = Timber.d(args.joinToString())
    @JvmStatic fun verbose(vararg args: Any?) = Timber.v(args.joinToString())
    @JvmStatic fun logWarning(message: String?) = Timber.w(message)
    @JvmStatic fun logException(e: Throwable? = null) = Timber.e(e)
    /**
     * A Throwable keeps its stack trace; anything else is logged as text, null as "null".
     */
    @JvmStatic fun logError(error: Any?) = if (error is Throwable) Timber.e(error) else Timber.e(error.toString())
}
