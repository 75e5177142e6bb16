/*
 * Supplies article audio details and thumbnails from the app's repository and thumbnail service.
 * fetchThumbnail wraps the issue and checksum into the service's request types. It passes each
 * fetched bitmap to the caller's listener, keyed by media id. Failures are only logged, so the
 * listener is never called for them. getArticleAudioDetails maps the repository's article audio
 * stream element by element into success or failure objects.
 */
package se.synenia.media.reader.audio

import android.graphics.Bitmap

import org.koin.core.annotation.Single

import se.synenia.media.reader.service.ThumbnailFetchService
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media
import se.synenia.prenly.domain.model.durationMillis

import unnamed.ArticleAudioDetailsFailure
import unnamed.ArticleAudioDetailsProvider
import unnamed.ArticleAudioDetailsStream
import unnamed.ArticleAudioDetailsSuccess
import unnamed.Logger

@Single(binds = [ArticleAudioDetailsProvider::class])
internal class PrenlyArticleAudioDetailsProvider : ArticleAudioDetailsProvider {
    override fun fetchThumbnail(
        issueId: String,
        publicationId: Int,
        thumbnailIndex: Int,
        thumbnailChecksum: String,
        onThumbnailFetchedListener: (key: String, bitmap: Bitmap) -> Unit,
    ) {
        ThumbnailFetchService.fetchThumbnail(
            issueIdentifier = IssueIdentifier(
                titleId = publicationId,
                issueId = issueId
            ),
            mediaThumbnail = Media(
                thumbnailChecksum,
                "image/jpeg",
                0L
            ),
            listener = object : ThumbnailFetchService.BitmapListener {
                override fun onThumbnailFetched(key: IssueIdentifier, mediaId: String, bitmap: Bitmap) {
                    // The IssueIdentifier key is dropped, and the caller receives only the media
                    // id as its key.
                    onThumbnailFetchedListener(mediaId, bitmap)
                }

                override fun onThumbnailFetchFailed(key: IssueIdentifier?) {
                    // Only the key is logged; no error reaches the caller's listener.
                    Logger.error("$key")
                }
            })
    }

    /**
     * Turns each result of the repository stream into success or failure details.
     */
    override fun getArticleAudioDetails(issueId: String, articleId: Int): ArticleAudioDetailsStream =
        RepositoryFactory.obtainRepo()
            .getArticleAudio(issueId, articleId)
            .map { result ->
                if (result.indicatesSuccess()) {
                    // On success, the URL, hash and duration in milliseconds are taken from the
                    // result's data.
                    val url = result.data.url
                    val hash = result.data.hash
                    val duration = result.data.durationMillis()
                    ArticleAudioDetailsSuccess(
                        url = url,
                        hash = hash,
                        duration = duration
                    )
                } else {
                    // Otherwise the result's error is carried inside a failure value. map does not
                    // end the stream, so later results still come through.
                    ArticleAudioDetailsFailure(
                        invokeError = result.error
                    )
                }
            }
}
