package se.synenia.media.reader.apprating

/** When the user was last asked to rate the app (epoch ms, 0 when never). */
interface AppRatingStorage {
    fun lastTimeRateAppShowed(): Long

    fun setLastTimeRateAppShowed(timeMillis: Long)

    /**
     * After clear, the user counts as never asked.
     */
    fun clear()
}
