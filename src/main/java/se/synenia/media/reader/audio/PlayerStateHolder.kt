/*
 * Process-wide holder that mirrors the media session's player state and sends playback commands to
 * it. On first access it builds a MediaConnection and merges the connection's state, queue and
 * metadata streams through StateCombiner into one PlayerState. That state is kept in a
 * BehaviorSubject, and only then is the connection opened. Checks read the subject's latest value,
 * and observers use getPlayerState. Commands go through the controller's transport controls or
 * through enqueue and play. When there is no controller, an error is logged instead of throwing.
 */
package se.synenia.media.reader.audio

import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.ArticleInfo
import se.synenia.prenly.domain.model.Issue
import io.reactivex.rxjava3.disposables.Disposable
import unnamed.EmptyLists
import unnamed.ErrorLogger
import unnamed.ExternalAudioItem
import unnamed.Logger
import unnamed.MediaConnection
import unnamed.PlaybackState
import unnamed.PlaybackStatus
import unnamed.PlayerState
import unnamed.PrenlyAudioItem
import unnamed.QueueEntry
import unnamed.StateCombiner
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.operators.observable.ObservableInterval
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

object PlayerStateHolder {
    /**
     * Seeded with a stopped, empty state, so checks and new subscribers have a value before the
     * session reports anything.
     */
    private val audioPlayerCurrentState = BehaviorSubject.createDefault(
        PlayerState(
            status = PlaybackStatus(PlaybackState.Stopped, false, false),
            queue = EmptyLists.emptyQueue,
            currentItem = null,
            position = 0L,
            speed = 1F,
            updatedAt = SystemClock.elapsedRealtime()
        )
    )
    private var playerStateDisposable: Disposable = Disposable.empty()
    private val connection = MediaConnection(SyneniaReaderApplication.getContext())

    init {
        // combineLatest emits only after all three streams have emitted once, so the seeded state
        // stays until then.
        playerStateDisposable = Observable.combineLatest(
            connection.stateUpdates,
            connection.queueUpdates,
            connection.metadataUpdates,
            StateCombiner
        ).subscribe({ playerState -> audioPlayerCurrentState.onNext(playerState) }, { Logger.error(it) })

        connection.connect()
    }

    /**
     * Jumps the session to the queue entry with this id, or logs an error when there is no
     * controller.
     */
    fun playSelectedQueueItem(selectedQueueItemId: QueueItemId) {
        connection.controller?.transportControls?.skipToQueueItem(selectedQueueItemId.id)
            ?: ErrorLogger.logError()
    }

    /**
     * Runs only while the state's active flag is set; otherwise, or with no controller, it logs
     * and sends nothing. With the offset, a delta such as SEEK_DELTA_SKIP_FORWARD becomes a huge
     * negative position, so it cannot be mistaken for an ordinary seekTo value.
     */
    fun seekBy(deltaMs: Long) {
        if (isPlayerActive()) {
            // The delta is sent as a seek position offset by Long.MIN_VALUE / 2.
            connection.controller?.transportControls?.seekTo(deltaMs - 4611686018427387904L)
                    ?: ErrorLogger.logError()
        } else ErrorLogger.logError()
    }

    /**
     * Sends an absolute position, under the same active check as seekBy.
     */
    fun seekTo(newPositionMs: Long) {
        if (isPlayerActive()) {
            connection.controller?.transportControls?.seekTo(newPositionMs)
                    ?: ErrorLogger.logError()
        } else ErrorLogger.logError()
    }

    /**
     * Turns every entry into a PrenlyAudioItem and sends them all in one custom action bundle, not
     * as separate enqueue calls.
     */
    fun playItemsBatch(articles: List<QueueItemData>) {
        val audioItems = articles.map { prenlyAudioFromIssueAndArticle(it.issue, it.articleId, it.articleName) }
        connection.controller?.transportControls?.sendCustomAction(
            "media.action.PLAY_ALL_ITEMS",
            Bundle().apply { putParcelableArrayList("media.action.PLAY_ALL_ITEMS_ITEMS_KEY", ArrayList(audioItems)) }
        ) ?: ErrorLogger.logError()
    }

    /**
     * Sends the remove-all action with no extras.
     */
    fun clearQueue() {
        connection.controller?.transportControls?.sendCustomAction("media.action.REMOVE_ALL", null)
            ?: ErrorLogger.logError()
    }

    /**
     * Builds the same ExternalAudioItem as addExternalAudioToQueue. The subtitle becomes the
     * author name, and the duration is multiplied from seconds into milliseconds.
     */
    fun addPodcastToTheAudioQueue(
        id: String,
        audioUrl: String,
        thumbnailId: String?,
        title: String,
        subtitle: String,
        duration: Int
    ) {
        val mediaContainerForExternalAudio = ExternalAudioItem(
            id = id,
            audioUrl = Uri.parse(audioUrl),
            thumbnailId = thumbnailId,
            title = title,
            authorName = subtitle,
            duration = duration.toMilliseconds(),
        )
        connection.enqueue(mediaContainerForExternalAudio)
    }

    /**
     * Compares only item ids, so an item of any kind with this id counts.
     */
    fun isAudioInTheQueue(audioId: String): Boolean =
        audioPlayerCurrentState.value?.queue?.any { it.item.id == audioId } ?: false

    fun resume() {
        connection.controller?.transportControls?.play()
                ?: ErrorLogger.logError()
    }

    /**
     * Unlike stop and the seek calls, this checks for Playing exactly rather than the active flag.
     * Pausing an already paused item therefore only logs an error.
     */
    fun pause() {
        val playerState = audioPlayerCurrentState.value?.status?.state
        if (playerState == PlaybackState.Playing) {
            connection.controller?.transportControls?.pause()
                    ?: ErrorLogger.logError()
        } else {
            ErrorLogger.logError()
        }
    }

    fun stop() {
        if (isPlayerActive()) {
            connection.controller?.transportControls?.stop()
                    ?: ErrorLogger.logError()
        } else ErrorLogger.logError()
    }

    /**
     * Sends an empty Bundle, where clearQueue passes null extras.
     */
    fun close() {
        connection.controller?.transportControls
            ?.sendCustomAction("media.action.CLOSE", Bundle.EMPTY)
                ?: ErrorLogger.logError()
    }

    fun getPlayerState(): Observable<PlayerState> = audioPlayerCurrentState

    /**
     * switchMap drops the previous ticker whenever a new state arrives, so only the latest state
     * is ticked. While playing, it ticks at once and then every second on the computation
     * scheduler; in any other state it emits once. Each emission extrapolates the position as
     * stored position + elapsed time × speed. For example, position 10000, updated 3000 ms ago at
     * speed 1.5, gives 14500.
     */
    fun getPlayerTimingUpdates(): Observable<PlaybackTiming> =
        getPlayerState().switchMap { playerState ->
            // Subscribe to ticks only when playing, but always emit one time.
            val ticks = if (playerState.status.state == PlaybackState.Playing) {
                Schedulers.computation().let { scheduler ->
                    ObservableInterval(
                        0L,
                        1L,
                        TimeUnit.SECONDS,
                        scheduler
                    )
                }
            } else {
                Observable.just(1 as Any)
            }

            ticks.map { playerState }
        }.map { playbackState ->
            val currentPositionMs =
                (playbackState.position + (SystemClock.elapsedRealtime() - playbackState.updatedAt) * playbackState.speed).toLong()

            val timing = PlaybackTiming(
                duration = audioPlayerCurrentState.value?.currentItem?.duration ?: 0L,
                position = currentPositionMs
            )

            timing
        }

    fun previousItem() {
        connection.controller?.transportControls?.skipToPrevious()
                ?: ErrorLogger.logError()
    }

    fun nextItem() {
        connection.controller?.transportControls?.skipToNext()
                ?: ErrorLogger.logError()
    }

    /**
     * Both overloads require a non-null article name or headline; a null one throws.
     */
    fun startOrResume(issue: Issue, article: Article) {
        startOrResume(issue, article.id, article.name!!)
    }

    fun startOrResume(issue: Issue, articleInfo: ArticleInfo) {
        startOrResume(issue, articleInfo.id, articleInfo.headline!!)
    }

    /**
     * Resumes only when the current item is this article and is paused. A playing, stopped or
     * different item leads to a fresh connection.play of the article instead.
     */
    private fun startOrResume(issue: Issue, articleId: Int, articleName: String) {
        val playerState = audioPlayerCurrentState.value
        val prenlyAudioForTheSameArticle =
            (playerState?.currentItem as? PrenlyAudioItem)
                ?.takeIf {
                    playerState?.status?.state == PlaybackState.Paused
                            && it.isSameArticle(issue.id, articleId.toLong())
                }

        if (prenlyAudioForTheSameArticle != null) {
            connection.controller?.transportControls?.play() ?: ErrorLogger.logError()
        } else startPlayback(issue, articleId, articleName)
    }

    /**
     * Uses the same matching rule as isArticleInTheQueue, applied to the latest queue.
     */
    fun isArticleInAudioQueue(articleId: Long, issueId: String): Boolean =
        audioPlayerCurrentState.value?.queue?.any { queueItem ->
            val prenlyAudio = queueItem.item as? PrenlyAudioItem
            prenlyAudio != null && prenlyAudio.articleId == articleId && prenlyAudio.issueId == issueId
        } ?: false

    /**
     * Builds the item the same way the play paths do, then enqueues it.
     */
    fun addItemToQueue(issue: Issue, articleId: Int, articleName: String) {
        connection.enqueue(prenlyAudioFromIssueAndArticle(issue, articleId, articleName))
    }

    /**
     * Builds the same item as the queue variants, but passes it to play instead of enqueue.
     */
    fun playExternalAudio(
        id: String,
        audioUrl: String,
        thumbnailId: String?,
        title: String,
        subtitle: String,
        duration: Int
    ) {
        val externalAudio = ExternalAudioItem(
            id = id,
            audioUrl = Uri.parse(audioUrl),
            thumbnailId = thumbnailId,
            title = title,
            authorName = subtitle,
            duration = duration.toMilliseconds(),
        )
        connection.play(externalAudio)
    }

    fun addExternalAudioToQueue(
        id: String,
        audioUrl: String,
        thumbnailId: String?,
        title: String,
        subtitle: String,
        duration: Int
    ) {
        val externalAudio = ExternalAudioItem(
            id = id,
            audioUrl = Uri.parse(audioUrl),
            thumbnailId = thumbnailId,
            title = title,
            authorName = subtitle,
            duration = duration.toMilliseconds(),
        )
        connection.enqueue(externalAudio)
    }

    private fun startPlayback(issue: Issue, articleId: Int, articleName: String) {
        connection.play(prenlyAudioFromIssueAndArticle(issue, articleId, articleName))
    }

    private fun prenlyAudioFromIssueAndArticle(
        issue: Issue,
        articleId: Int,
        articleName: String?
    ) = run {
        // For example, issue id abc and article 7 give the id abc:7 and the queue URI QUEUE:abc:7.
        val queueId = "${issue.id}:$articleId"
        // Requires a non-null issue id and issue name. A null article name becomes empty, and the
        // duration starts at 0.
        PrenlyAudioItem(
            id = queueId,
            queueId = Uri.parse("QUEUE:$queueId"),
            issueId = issue.id!!,
            titleId = issue.identifier.titleId,
            issueName = issue.name!!,
            articleId = articleId.toLong(),
            articleName = articleName ?: "",
            sectionName = issue.firstSectionOrNull(articleId),
            thumbnailId = getThumbnailId(issue, articleId),
            duration = 0L,
        )
    }

    /**
     * Returns the hash of the article's image, or null when the article info or its image data is
     * missing.
     */
    private fun getThumbnailId(issue: Issue, articleId: Int) =
        issue.getArticleInfo(articleId)?.imageData?.hash

    /**
     * Removes at most the first match in the latest queue by handing its media description to the
     * controller. When nothing matches or there is no controller, it does nothing and logs
     * nothing.
     */
    private fun removeItemFromQueue(predicate: (QueueEntry) -> Boolean) {
        val playerState = audioPlayerCurrentState.value ?: return
        val item = playerState.queue.firstOrNull(predicate)
        if (item != null) {
            connection.controller?.removeQueueItem(item.item.toMediaDescription())
        }
    }

    fun removeExternalAudioFromQueue(audioId: String) {
        // Only external items can match here; article items with the same id are skipped.
        removeItemFromQueue { (it.item as? ExternalAudioItem)?.id == audioId }
    }

    /**
     * Removes the first queue entry with the given queue item id.
     */
    fun removeItemFromQueue(queueItemId: QueueItemId) {
        removeItemFromQueue { it.id == queueItemId.id }
    }

    /**
     * Removes the first queue entry that plays the given article of the given issue.
     */
    fun removeItemFromQueueByArticleId(articleId: Long, issueId: String) {
        removeItemFromQueue {
            val item = it.item
            item is PrenlyAudioItem && item.articleId == articleId && item.issueId == issueId
        }
    }

    private fun currentPlaybackState(): PlaybackState? =
        audioPlayerCurrentState.value?.status?.state

    /**
     * Returns the state's active flag; a null state counts as inactive.
     */
    private fun isPlayerActive(): Boolean {
        val state = currentPlaybackState()
        return if (state == null) false
        else state.active
    }

    /**
     * Seconds to milliseconds, so 90 becomes 90000.
     */
    private fun Int.toMilliseconds(): Long = (this * 1000).toLong()

    data class QueueItemData(val issue: Issue, val articleId: Int, val articleName: String)

    @JvmInline
    value class QueueItemId(val id: Long)

    /**
     * Deltas in milliseconds for seekBy: 15 seconds back or forward.
     */
    const val SEEK_DELTA_SKIP_BACK: Long = -15000
    const val SEEK_DELTA_SKIP_FORWARD: Long = 15000
}

/**
 * Returns the name of the first section that holds the article, or an empty string when there is
 * none.
 */
internal fun Issue.firstSectionOrNull(articleId: Int): String {
    return getSectionsByArticleId(articleId)?.firstOrNull()?.name ?: ""
}
