package unnamed

/**
 * Passes no arguments, so the logged error line carries no text.
 */
object ErrorLogger {
    /** A player command that could not be sent. */
    fun logError() = Logger.error()
}
