package unnamed

import io.reactivex.rxjava3.core.Observable

/** The audio of an article as the API gives it: its URL, hash and duration (ms), or the error. */
sealed interface ArticleAudioDetails

/**
 * duration is in milliseconds; hash may be null.
 */
data class ArticleAudioDetailsSuccess(val url: String, val hash: String?, val duration: Long) : ArticleAudioDetails

data class ArticleAudioDetailsFailure(val invokeError: Throwable?) : ArticleAudioDetails

typealias ArticleAudioDetailsStream = Observable<ArticleAudioDetails>
