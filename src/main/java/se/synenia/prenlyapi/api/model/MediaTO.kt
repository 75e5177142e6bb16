/*
 * Jackson-mapped media reference, copied field for field into the domain Media.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.prenly.domain.model.Media

/**
 * A missing focus_x reads as 50 and a missing focus_y as 0; a missing size reads as 0.
 */
data class MediaTO(
    @JsonProperty("checksum") val checksum: String? = null,
    @JsonProperty("thumbnail_url") val thumbnailUrl: String? = null,
    @JsonProperty("url") val url: String? = null,
    @JsonProperty("type") val type: String? = null,
    @JsonProperty("size") val size: Long = 0,
    @JsonProperty("focus_x") val focusX: Float = 50F,
    @JsonProperty("focus_y") val focusY: Float = 0F,
) {
    /**
     * type goes into Media's _type parameter, and each other field keeps its name.
     */
    fun toMedia(): Media =
        Media(checksum = checksum, thumbnailUrl = thumbnailUrl, url = url, _type = type, size = size, focusX = focusX, focusY = focusY)
}
