package se.synenia.media.reader.replica.renderer

import android.graphics.RectF
import kotlin.math.ceil
import kotlin.math.min

/** Splits a rendered page into square tiles of tileSize pixels, smaller at the right and bottom edges. */
class TileGrid(private val tileSize: Int = 512) {
    fun tiles(pageWidth: Int, pageHeight: Int, scale: Float): List<Tile> {
        val width = pageWidth * scale
        val height = pageHeight * scale
        // Example: a 600-point page at scale 2 is 1200 pixels wide, so ceil(1200 / 512) = 3
        // columns, the last one 176 pixels wide.
        val columns = ceil(width / tileSize).toInt()
        val rows = ceil(height / tileSize).toInt()
        return (0 until rows).flatMap { row ->
            (0 until columns).map { column ->
                val left = column * tileSize.toFloat()
                val top = row * tileSize.toFloat()
                // Clamping to width and height keeps edge tiles inside the page; a page of zero
                // size gives no rows and no tiles.
                Tile(column, row, scale, RectF(left, top, min(left + tileSize, width), min(top + tileSize, height)))
            }
        }
    }
}
