/*
 * Models one media item, found by a checksum, a full URL and a thumbnail URL, and gives it stable
 * string identifiers. When the data has no fingerprint, the fingerprint getters build one from the
 * URL with URL-safe Base64 and store it in the private backing field. getId and getThumbnailId
 * then choose the checksum first, then a fingerprint, and fall back to an empty string. equals and
 * hashCode read the raw backing fields, so reading a fingerprint getter can change how one object
 * compares with another.
 */
package se.synenia.prenly.domain.model

import android.util.Base64
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable or has a default, so JSON with missing keys still deserializes.
 */
@Keep
@Serializable
open class Media(
    @SerialName("checksum") val checksum: String? = "",
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("thumbnail_url_fingerprint") private var _thumbnailUrlFingerprint: String? = null,
    @SerialName("url") val url: String? = null,
    @SerialName("url_fingerprint") private var _urlFingerprint: String? = null,
    @SerialName("type") private var _type: String? = null,
    @SerialName("size") val size: Long = 0,
    @SerialName("focus_x") val focusX: Float = 50F,
    @SerialName("focus_y") val focusY: Float = 0F
) : java.io.Serializable {

    /**
     * URLs and fingerprints stay null, so getId returns the checksum, or an empty string when the
     * checksum is null or empty.
     */
    constructor(mediaChecksum: String?, mediaType: String?, mediaSize: Long) : this(
        checksum = mediaChecksum, _type = mediaType, size = mediaSize
    )

    val thumbnailUrlFingerprint: String?
        get() {
            // Writing the result back caches it. After the first read the backing field is
            // non-null whenever thumbnailUrl is non-empty.
            _thumbnailUrlFingerprint = calculateUrlFingerprint(thumbnailUrl, _thumbnailUrlFingerprint)
            return _thumbnailUrlFingerprint
        }

    val urlFingerprint: String?
        get() {
            // Same caching as the thumbnail fingerprint, driven by url.
            _urlFingerprint = calculateUrlFingerprint(url, _urlFingerprint)
            return _urlFingerprint
        }

    // Always reported as JPEG; the stored type is only written back through the setter.
    var type: String?
        get() = "image/jpeg"
        set(value) {
            _type = value
        }

    /**
     * Copies through the public getters. The copy therefore holds derived fingerprints and the
     * type getter's value, not the source's backing fields.
     */
    constructor(media : Media) : this(
        media.checksum,
        media.thumbnailUrl,
        media.thumbnailUrlFingerprint,
        media.url,
        media.urlFingerprint,
        media.type,
        media.size,
        media.focusX,
        media.focusY)

    // Falls back to a URL-safe Base64 encoding of the URL when no fingerprint is set.
    private fun calculateUrlFingerprint(url: String?, fingerprint: String?): String? {
        // An empty fingerprint counts as missing. With a null or empty url, the stored fingerprint
        // comes back unchanged, possibly null. Example: url "a" with no fingerprint gives "YQ==".
        return if (fingerprint.isNullOrEmpty() && !url.isNullOrEmpty()) {
            url.toBase64()
        } else {
            fingerprint
        }
    }

    private fun String.toBase64(): String {
        // The string is encoded as UTF-8 bytes. NO_WRAP keeps the output on one line without line
        // breaks.
        return Base64.encodeToString(this.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * True as soon as any one of checksum, url or thumbnailUrl is non-empty.
     */
    fun canBeDownloaded(): Boolean {
        return when {
            checksum.isNullOrEmpty() && url.isNullOrEmpty() && thumbnailUrl.isNullOrEmpty() -> false

            else -> true
        }
    }

    /**
     * The order is checksum, then url fingerprint, then thumbnail fingerprint. The !! cannot
     * throw, because a non-empty URL always yields a non-empty fingerprint.
     */
    fun getId(): String {
        return when {
            !checksum.isNullOrEmpty() -> {
                return checksum
            }

            !url.isNullOrEmpty() -> {
                return urlFingerprint!!
            }

            thumbnailUrl.isNullOrEmpty() -> {
                return ""
            }

            else -> {
                return thumbnailUrlFingerprint!!
            }
        }
    }

    /**
     * Mirrors getId but puts the thumbnail fingerprint ahead of the full URL's.
     */
    fun getThumbnailId(): String {
        return when {
            !checksum.isNullOrEmpty() -> {
                checksum
            }

            !thumbnailUrl.isNullOrEmpty() -> {
                thumbnailUrlFingerprint!!
            }

            url.isNullOrEmpty() -> {
                ""
            }

            else -> {
                urlFingerprint!!
            }
        }
    }

    /**
     * Two items with the same URL compare unequal when only one of them has cached its
     * fingerprint.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Media) return false
        if (checksum != other.checksum) return false
        if (_type != other._type) return false
        if (thumbnailUrl != other.thumbnailUrl) return false
        if (_thumbnailUrlFingerprint != other._thumbnailUrlFingerprint) return false
        if (url != other.url) return false
        if (_urlFingerprint != other._urlFingerprint) return false
        if (size != other.size) return false
        return focusX == other.focusX && focusY == other.focusY
    }

    /**
     * Hashes the same nine raw fields that equals compares, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = checksum?.hashCode() ?: 0
        result = 31 * result + (_type?.hashCode() ?: 0)
        result = 31 * result + (thumbnailUrl?.hashCode() ?: 0)
        result = 31 * result + (_thumbnailUrlFingerprint?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (_urlFingerprint?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        result = 31 * result + focusX.hashCode()
        result = 31 * result + focusY.hashCode()
        return result
    }

    /**
     * Prints the stored _type rather than the type getter's fixed value.
     */
    override fun toString(): String {
        return "Media(checksum=$checksum, type=$_type, thumbnailUrl=$thumbnailUrl, " +
            "thumbnailUrlFingerprint=$_thumbnailUrlFingerprint, url=$url, urlFingerprint=$_urlFingerprint, " +
            "size=$size, focusX=$focusX, focusY=$focusY)"
    }
}
