package se.synenia.media.reader.net

import com.bumptech.glide.load.model.GlideUrl
import se.synenia.prenly.domain.model.Media

/** Glide addresses of the app's media images. */
object GlideUtils {
    /** The media's thumbnail (or, lacking one, the full image); null when it has no address. */
    @JvmStatic
    fun getMediaThumbnailGlideUrl(titleId: Int, media: Media, widthPx: Int): GlideUrl? {
        // An empty thumbnail address does not fall back to the full image; it gives null.
        val url = media.thumbnailUrl ?: media.url
        return if (url.isNullOrEmpty()) null else GlideUrl(url)
    }
}
