/*
 * Suspends to load a bitmap for a URL; null when none.
 */
package unnamed

import android.graphics.Bitmap

interface ExternalAudioDetailsProvider {
    suspend fun fetchThumbnail(url: String): Bitmap?
}
