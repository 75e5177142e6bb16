package se.synenia.media.reader.replica.renderer

import android.graphics.Bitmap

/**
 * Renders one tile of one page, run on the activity's worker thread. A cancelled job renders and
 * delivers nothing; a low-resolution job renders the page at half its scale.
 */
abstract class TileJob(
    @JvmField val pageNr: Int,
    @JvmField val tileGrid: TileGrid,
    @JvmField val tile: Tile,
    @JvmField val lowRes: Boolean,
    @JvmField val visible: Boolean,
) : Runnable {
    /**
     * Written by cancel() from any thread and read on the worker thread, so it must be volatile.
     */
    @Volatile
    var isCancelled = false
        private set

    var listener: Listener? = null

    /** Names the rendered bitmap in the render cache. */
    abstract val cacheKey: String

    protected abstract fun render(): Bitmap?

    fun cancel() {
        isCancelled = true
    }

    override fun run() {
        // Checked before rendering to skip the work, and again afterwards because cancel can
        // arrive while render runs.
        if (isCancelled) return
        // A failed render delivers nothing.
        val bitmap = render() ?: return
        if (!isCancelled) listener?.onTileRendered(this, bitmap)
    }

    fun interface Listener {
        fun onTileRendered(job: TileJob, bitmap: Bitmap)
    }
}
