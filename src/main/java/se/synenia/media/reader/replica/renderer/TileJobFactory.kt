package se.synenia.media.reader.replica.renderer

import kotlin.math.min

/**
 * Makes the tile jobs of one page: the page fitted into the view, times the zoom step (at most
 * maxZoomStep), split by the tile grid.
 */
abstract class TileJobFactory(
    @JvmField protected val pageNr: Int,
    @JvmField protected val tileGrid: TileGrid,
    @JvmField protected val pageIsVisibleToUser: Boolean,
    zoomStep: Double,
    maxZoomStep: Double,
) {
    /**
     * Zooming past maxZoomStep renders no larger; the view scales the last rendering instead.
     */
    private val zoom = min(zoomStep, maxZoomStep)

    abstract fun close()

    abstract fun createTileJob(tile: Tile, lowResLoad: Boolean): TileJob

    abstract fun getPageHeight(): Int

    abstract fun getPageWidth(): Int

    abstract fun getTargetBitmapHeight(tile: Tile): Int

    abstract fun getTargetBitmapWidth(tile: Tile): Int

    /** The jobs for every tile of the page fitted into width x height; none for a page without size. */
    fun createTileJobs(width: Int, height: Int, lowResLoad: Boolean): List<TileJob> {
        val pageWidth = getPageWidth()
        val pageHeight = getPageHeight()
        // A zero page or view size would divide by zero or give a zero scale.
        if (pageWidth <= 0 || pageHeight <= 0 || width <= 0 || height <= 0) return emptyList()
        // Example: a 600 x 800 point page in a 1200 x 1200 view fits at min(2, 1.5) = 1.5; zoom 2
        // gives 3; low resolution halves that to 1.5.
        val scale = min(width.toFloat() / pageWidth, height.toFloat() / pageHeight) * zoom.toFloat() * (if (lowResLoad) 0.5f else 1f)
        return tileGrid.tiles(pageWidth, pageHeight, scale)
            .filter { getTargetBitmapWidth(it) > 0 && getTargetBitmapHeight(it) > 0 }
            .map { createTileJob(it, lowResLoad) }
    }
}
