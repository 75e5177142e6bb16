package se.synenia.media.reader.event.net

/** Why the server could not be reached: no connection at all, or the server did not answer. */
enum class NoInternetCause { NO_INTERNET, UNREACHABLE_SERVER }
