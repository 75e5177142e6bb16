package unnamed

import timber.log.Timber

/** Log calls of the certificate checks. */
object LoggerHolder {
    @JvmStatic fun debug(message: String) = Timber.d(message)
    /**
     * The Throwable goes first so Timber logs its stack trace along with the message.
     */
    @JvmStatic fun error(message: String, t: Throwable) = Timber.e(t, message)
}
