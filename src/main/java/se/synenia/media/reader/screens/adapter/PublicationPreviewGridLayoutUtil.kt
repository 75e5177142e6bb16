/*
 * Derives the column count from the screen width in dp.
 */
package se.synenia.media.reader.screens.adapter

import android.content.Context

/** Columns of about 180 dp, at least 2. */
object PublicationPreviewGridLayoutUtil {
    private const val DESIRED_COLUMN_WIDTH_DP = 180f

    fun getSpanCount(context: Context?): Int {
        val metrics = context?.resources?.displayMetrics ?: return 2
        // A 411 dp wide screen gives 2 columns and a 720 dp one gives 4; a null context also gives
        // 2.
        return maxOf(2, (metrics.widthPixels / metrics.density / DESIRED_COLUMN_WIDTH_DP).toInt())
    }
}
