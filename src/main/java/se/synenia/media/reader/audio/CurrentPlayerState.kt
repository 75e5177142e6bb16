package se.synenia.media.reader.audio

import unnamed.PlayerSnapshot
import unnamed.PlaybackStatus
import unnamed.PrenlyAudio
import unnamed.QueueItem

/**
 * Only Prenly audio can match; any other current item returns false even while playing.
 */
fun PlayerSnapshot.isPlayingSame(issueId: String? = null, articleId: Long? = null): Boolean {
    val audioItem = currentItem as? PrenlyAudio ?: return false
    return info.status == PlaybackStatus.Playing && audioItem.isSameArticle(issueId, articleId)
}

/**
 * Both ids must match exactly, so null arguments match only an item whose ids are also null.
 */
internal fun PrenlyAudio.isSameArticle(issueId: String? = null, articleId: Long? = null) =
    this.issueId == issueId && this.articleId == articleId

/**
 * True if any queued Prenly item has this issue and article; other item types are ignored.
 */
internal fun List<QueueItem>.isArticleInTheQueue(issueId: String, articleId: Long): Boolean =
    this.any {
        val audioItem = it.item as? PrenlyAudio
        audioItem != null && audioItem.articleId == articleId && audioItem.issueId == issueId
    }
