/*
 * Renders one tile of a PDF page when TileJob.run calls it. The bitmap size comes from the tile's
 * rectangle with each edge rounded to whole pixels. The transform scales page points by the tile's
 * scale and then shifts them by the tile's rounded origin, so only this tile's part of the page
 * lands in the bitmap. The bitmap is returned only when page.render reports success.
 */
package se.synenia.media.reader.replica.renderer.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import kotlin.math.roundToInt
import se.synenia.media.reader.replica.renderer.Tile
import se.synenia.media.reader.replica.renderer.TileGrid
import se.synenia.media.reader.replica.renderer.TileJob

/** Renders one tile of a PDF page into a white bitmap of the tile's size; nothing without a page. */
class PdfTileJob(
    pageNr: Int,
    tileGrid: TileGrid,
    tile: Tile,
    private val pdfPage: PdfRenderPage?,
    lowRes: Boolean,
    visible: Boolean,
    private val path: String?,
) : TileJob(pageNr, tileGrid, tile, lowRes, visible) {
    override val cacheKey: String = "$path#$tile"

    override fun render(): Bitmap? {
        val page = pdfPage ?: return null
        val rect = tile.getRect(0)
        // Each edge is rounded before subtracting, so a tile spanning 512.0 to 1000.4 is 1000 -
        // 512 = 488 pixels wide. Neighbouring tiles then meet on the same whole pixel.
        val bitmap = Bitmap.createBitmap(
            rect.right.roundToInt() - rect.left.roundToInt(),
            rect.bottom.roundToInt() - rect.top.roundToInt(),
            Bitmap.Config.ARGB_8888,
        )
        bitmap.eraseColor(Color.WHITE)
        val transform = Matrix().apply {
            setScale(tile.scale, tile.scale)
            // postTranslate applies after the scale, so the shift is in output pixels: at scale 2
            // with left 512, page point 300 maps to 600 - 512 = 88.
            postTranslate(-rect.left.roundToInt().toFloat(), -rect.top.roundToInt().toFloat())
        }
        return bitmap.takeIf { page.render(it, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
    }
}
