/*
 * A Glide bitmap transformation that copies the image into a pooled bitmap of the same size. It
 * then paints a vertical gradient over it, dark at both edges and clear in the middle. The ID
 * string serves as cache key, hash and identity, so all instances count as one transformation.
 */
package se.synenia.media.reader.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/** Darkens the top and bottom quarter of an image, so light controls drawn over them stay readable. */
class TopBottomGradientTransformation : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Uses the source's own size, so outWidth and outHeight play no part.
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(toTransform, 0f, 0f, null)
        val height = result.height.toFloat()
        val shade = Color.argb(153, 0, 0, 0)
        val paint = Paint().apply {
            // The shade is alpha 153 of 255, about 60% black. For a 400 px tall image, it fades
            // from that at 0 to clear at 100, stays clear to 300, and darkens again to 60% at 400.
            shader = LinearGradient(
                0f, 0f, 0f, height,
                intArrayOf(shade, Color.TRANSPARENT, Color.TRANSPARENT, shade),
                floatArrayOf(0f, 0.25f, 0.75f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, result.width.toFloat(), height, paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update(ID.toByteArray())

    override fun equals(other: Any?) = other is TopBottomGradientTransformation

    override fun hashCode() = ID.hashCode()

    private companion object {
        const val ID = "se.synenia.media.reader.drawable.TopBottomGradientTransformation"
    }
}
