package se.synenia.media.reader.replica.renderer.cache

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

/** Rendered page tiles by key, kept in memory up to an eighth of the app's memory class. */
class RenderCache(context: Context) {
    private val memoryClass = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass

    /**
     * The LruCache size is in kilobytes and memoryClass in megabytes: 256 MB gives 256 * 1024 / 8
     * = 32768 KB.
     */
    private val cache = object : LruCache<String, Bitmap>(memoryClass * 1024 / 8) {
        // Measured in kilobytes to match the maximum size above.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    operator fun get(key: String): Bitmap? = cache.get(key)

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }
}
