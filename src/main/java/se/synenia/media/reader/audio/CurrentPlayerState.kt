/*
 * Extension checks for whether a given issue's article is playing now or is waiting in the queue.
 * An entry matches only when it is a PrenlyAudioItem whose issue id and article id are both equal.
 */
package se.synenia.media.reader.audio

import unnamed.PlaybackState
import unnamed.PlayerState
import unnamed.PrenlyAudioItem
import unnamed.QueueEntry

fun PlayerState.isPlayingSame(issueId: String? = null, articleId: Long? = null): Boolean {
    // Any other kind of current item, or no item at all, counts as not playing.
    val audioItem = currentItem as? PrenlyAudioItem ?: return false
    return status.state == PlaybackState.Playing && audioItem.isSameArticle(issueId, articleId)
}

internal fun PrenlyAudioItem.isSameArticle(issueId: String? = null, articleId: Long? = null) =
    this.issueId == issueId && this.articleId == articleId

internal fun List<QueueEntry>.isArticleInTheQueue(issueId: String, articleId: Long): Boolean =
    this.any {
        val audioItem = it.item as? PrenlyAudioItem
        audioItem != null && audioItem.articleId == articleId && audioItem.issueId == issueId
    }
