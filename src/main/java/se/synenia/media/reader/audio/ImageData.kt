/*
 * Names an image either as an issue media thumbnail or as a plain URL.
 */
package se.synenia.media.reader.audio

import se.synenia.media.reader.imageloader.IssueMediaThumbnail

sealed class ImageData {
    data class PrenlyImage(val issueMedia: IssueMediaThumbnail) : ImageData()
    data class ImageUrl(val url: String) : ImageData()
}
