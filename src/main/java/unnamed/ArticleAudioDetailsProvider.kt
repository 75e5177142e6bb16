package unnamed

import android.graphics.Bitmap

interface ArticleAudioDetailsProvider {
    /** Fetches an issue media thumbnail; the listener gets the media key and the bitmap. */
    fun fetchThumbnail(
        issueId: String,
        publicationId: Int,
        thumbnailIndex: Int,
        thumbnailChecksum: String,
        onThumbnailFetchedListener: (key: String, bitmap: Bitmap) -> Unit,
    )

    /**
     * Each item of the stream is either a success or a failure.
     */
    fun getArticleAudioDetails(issueId: String, articleId: Int): ArticleAudioDetailsStream
}
