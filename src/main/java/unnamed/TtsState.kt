package unnamed

/** DOWNLOADING: an additional engine is fetching voices (no such engine in this flavour). */
enum class TtsState { INITIALIZING, READY, FAILED, DOWNLOADING }
