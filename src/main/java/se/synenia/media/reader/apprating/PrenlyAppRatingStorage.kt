/*
 * Stores the time of the last rating prompt as epoch milliseconds in a private SharedPreferences
 * file. The file is opened lazily on first use. Writes use apply, so they are queued in memory and
 * saved to disk asynchronously.
 */
package se.synenia.media.reader.apprating

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.annotation.Singleton

@Singleton(binds = [AppRatingStorage::class])
internal class PrenlyAppRatingStorage(context: Context) : AppRatingStorage {

    private val preferenceManager: SharedPreferences by lazy {
        getRatingPreferences(context)
    }

    /**
     * Returns 0 when nothing has been stored, which the manager's time gate treats as long enough
     * ago.
     */
    override fun lastTimeRateAppShowed(): Long =
        preferenceManager.getLong(KEY_LAST_ASK_RATE_APP, 0L)

    override fun setLastTimeRateAppShowed(timeMillis: Long) =
        preferenceManager.edit().putLong(KEY_LAST_ASK_RATE_APP, timeMillis).apply()

    /**
     * Removes every key in the ratings file, so the next read returns 0.
     */
    override fun clear() = preferenceManager.edit().clear().apply()

    companion object {
        private const val PREF_RATINGS = "ratings"
        private const val KEY_LAST_ASK_RATE_APP = "last_ask_rate_app"

        private fun getRatingPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(
                PREF_RATINGS,
                Context.MODE_PRIVATE
            )
        }
    }
}
