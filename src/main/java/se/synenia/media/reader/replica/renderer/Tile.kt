package se.synenia.media.reader.replica.renderer

import android.graphics.RectF

/** One rectangle of a page rendered at scale (pixels per page point), in that rendering's pixels. */
class Tile(val column: Int, val row: Int, val scale: Float, private val rect: RectF) {
    /** The tile's rectangle grown by inset pixels on every side; 0 gives the tile itself. */
    fun getRect(inset: Int): RectF = RectF(rect.left - inset, rect.top - inset, rect.right + inset, rect.bottom + inset)

    /**
     * Also forms part of PdfTileJob's cache key, so tiles at the same position and scale share one
     * cached bitmap.
     */
    override fun toString() = "Tile $column,$row @ $scale"
}
