package unnamed

import timber.log.Timber

/** The app's short log calls over Timber; the minifier dropped their messages. */
object AppLog {
    /**
     * Arguments are joined with ", ", so d("a", 1) logs "a, 1".
     */
    @JvmStatic fun d(vararg args: Any?) = Timber.d(args.joinToString())
    @JvmStatic fun i(vararg args: Any?) = Timber.i(args.joinToString())
    @JvmStatic fun w(vararg args: Any?) = Timber.w(args.joinToString())
    @JvmStatic fun e(vararg args: Any?) = Timber.e(args.joinToString())
    @JvmStatic fun logWarning(vararg args: Any?) = Timber.w(args.joinToString())
}
