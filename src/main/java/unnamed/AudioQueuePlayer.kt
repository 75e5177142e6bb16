/*
 * Keeps a queue of pending audio items and a newest-first list of up to ten recently played items.
 * Both are restored from storage when the player is built and saved back as they change. Every
 * play request goes through playAudio, which emits a loading event, resolves PrenlyAudioItem urls
 * through the details provider, updates the recent list and current index, then emits a playing or
 * failed event. Queue edits go through persistQueue, which also publishes a snapshot to
 * queueState. Because index 0 is the newest item, skipping forward moves toward lower indexes or
 * takes from the queue.
 */
package unnamed

import android.content.Context
import android.net.Uri
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.rx3.awaitFirst
import kotlinx.coroutines.withContext

class AudioQueuePlayer internal constructor(
    context: Context,
    private val storage: AudioQueueStorage,
    private val articleAudioDetailsProvider: ArticleAudioDetailsProvider,
) {

    /**
     * Pending items; the head is the next one playNext takes with poll.
     */
    internal val queue = LinkedList<QueueEntry>()

    /**
     * Ids come from incrementAndGet, so the first id after a reset is 1; playNext resets it to 0
     * once the queue empties.
     */
    internal val nextQueueId = AtomicLong()

    /**
     * Newest first and capped at ten entries by playAudio.
     */
    private val recentlyPlayed = LinkedList<RecentEntry>()

    /**
     * Returns the live list itself, not a snapshot.
     */
    val history: List<RecentEntry> get() = recentlyPlayed

    /**
     * -1 means nothing is current; readers go through getCurrentItem or getItemAt, which
     * range-check it.
     */
    internal var currentIndex = -1

    private var playerClosed = false

    /**
     * Starts from the default false; init replaces it once storage has been read.
     */
    private val mutablePlaybackState: MutableStateFlow<PlaybackEvent> =
        MutableStateFlow(ClosedEvent(playerClosed))

    val playbackState: StateFlow<PlaybackEvent> = mutablePlaybackState

    private val mutableQueueState: MutableStateFlow<List<QueueEntry>> = MutableStateFlow(emptyList())

    val queueState: StateFlow<List<QueueEntry>> = mutableQueueState

    init {
        val storedQueue = storage.audioQueue
        val storedEntries = storage.recentlyPlayedAudioList
        playerClosed = storage.wasPlayerClosed
        currentIndex = storage.currentlyPlayingIndex
        mutablePlaybackState.value = ClosedEvent(playerClosed)
        if (storedQueue != null && storedQueue.items.isNotEmpty()) {
            nextQueueId.set(storedQueue.nextId)
            // Entries without audio are dropped, and the survivors keep their stored ids.
            queue.addAll(storedQueue.items.mapNotNull { queueEntry ->
                if (queueEntry.audio != null) {
                    QueueEntry(queueEntry.id, queueEntry.audio)
                } else {
                    null
                }
            })
        }
        // Publishes to queueState without writing back, even when nothing was restored.
        persistQueue(queue, false)
        if (storedEntries.isNotEmpty()) {
            recentlyPlayed.addAll(storedEntries.mapNotNull { recentEntry ->
                if (recentEntry.audio != null) {
                    RecentEntry(recentEntry.position, recentEntry.audio)
                } else {
                    null
                }
            })
            // A restored event is emitted only when the stored index still falls inside the
            // restored list.
            val currentItem = getCurrentItem()
            if (currentItem != null) {
                mutablePlaybackState.value =
                    RestoredEvent(playerClosed, RecentEntry(currentItem.position, currentItem.audio))
            }
        }
    }

    private suspend fun loadAudioUrl(issueId: String, articleId: Int): ArticleAudioDetails {
        return withContext(Dispatchers.IO) {
            // Suspends on the IO dispatcher until the provider's Rx source emits its first value.
            articleAudioDetailsProvider.getArticleAudioDetails(issueId, articleId).awaitFirst()
        }
    }

    internal fun getCurrentItem(): RecentEntry? {
        return if (recentlyPlayed.isNotEmpty() && currentIndex > -1 && currentIndex < recentlyPlayed.size) {
            recentlyPlayed[currentIndex]
        } else {
            null
        }
    }

    internal fun getItemAt(index: Int): RecentEntry? {
        try {
            if (index < recentlyPlayed.size && index >= 0)
                return recentlyPlayed[index]

            return null
        } catch (e: Exception) {
            Logger.error()
            return null
        }
    }

    /**
     * Given an id, this removes that entry and plays it as the newest recent item; an unknown id
     * does nothing. Given null, it skips forward: with currentIndex 2 it plays index 1 at its
     * saved position, and at index 0 or -1 it takes the next queued item.
     */
    internal suspend fun removeFromQueue(queueId: Long?) {
        if (queueId != null) {
            val entry = queue.firstOrNull { queueEntry ->
                queueEntry.id == queueId
            }
            if (entry != null) {
                queue.remove(entry)
                persistQueue(queue, true)
            }
            val entryAudio = entry?.item
            if (entryAudio != null) {
                playAudio(entryAudio, -1, 0, true)
            }
        } else if (currentIndex > 0) {
            val entry = getItemAt(currentIndex - 1)
            if (entry != null) {
                playAudio(entry.audio, currentIndex - 1, entry.position, false)
            } else {
                Logger.debug()
                playNext()
            }
        } else {
            playNext()
        }
    }

    /**
     * Plays the current item from its saved position and keeps the same index.
     */
    internal suspend fun resumeCurrent() {
        val recentEntry = getCurrentItem()
        if (recentEntry != null)
            playAudio(recentEntry.audio, currentIndex, recentEntry.position, false)
        else
            Logger.warn()
    }

    internal suspend fun skipToNext() = removeFromQueue(null)

    /** Plays the item played before the current one, from its start. */
    internal suspend fun skipToPrevious() {
        val entry = getItemAt(currentIndex + 1) ?: return
        playAudio(entry.audio, currentIndex + 1, 0, false)
    }

    /**
     * For [a, b, c], a plays at once, and b and c, with ids n+1 and n+2, go ahead of anything
     * already queued, in their given order.
     */
    internal suspend fun addToQueue(audios: ArrayList<AudioItem>) {
        audios.firstOrNull()?.also { item ->
            playAudio(item, -1, 0, true)
        }
        // The first item is played right away; the rest go to the front of the queue.
        if (audios.size > 1) {
            queue.addAll(
                0,
                audios.drop(1).map { item ->
                    QueueEntry(nextQueueId.incrementAndGet(), item)
                },
            )
            persistQueue(queue, true)
        }
    }

    /**
     * On success the url and duration are replaced; on error the audio is kept unchanged
     * and marked as failed.
     */
    private suspend fun resolveIssueAudio(audio: PrenlyAudioItem): ResolvedAudio {
        val result: ArticleAudioDetails = loadAudioUrl(
            audio.issueId,
            audio.articleId.toInt(),
        )
        return when (result) {
            is ArticleAudioDetailsSuccess -> {
                ResolvedAudio(
                    audio = audio.copy(
                        url = Uri.parse(result.url),
                        duration = result.duration,
                    ),
                    state = PlaybackState.Playing,
                )
            }

            is ArticleAudioDetailsFailure -> {
                Logger.error()
                ResolvedAudio(
                    audio = audio,
                    state = PlaybackState.Error,
                )
            }
        }
    }

    /**
     * The index is used only when addToTop is false, and position is where the new recent entry
     * starts.
     */
    private suspend fun playAudio(audio: AudioItem, index: Int, position: Long, addToTop: Boolean) {
        // Emitted before resolution, so observers see the pending item while its url loads.
        mutablePlaybackState.value = LoadingEvent(RecentEntry(position, audio))
        val resolved: ResolvedAudio = when (audio) {
            is PrenlyAudioItem -> {
                resolveIssueAudio(audio)
            }
            else -> {
                ResolvedAudio(
                    audio = audio,
                    state = PlaybackState.Playing,
                )
            }
        }
        val newCurrentItem = RecentEntry(position, resolved.audio)
        val oldCurrentItem = getCurrentItem()
        // The list and index change only when the uri differs from the current item's. Replaying
        // the same uri keeps both, and the index argument is ignored.
        if (oldCurrentItem?.audio?.audioUri() != newCurrentItem.audio.audioUri()) {
            if (addToTop) {
                // Keeps at most ten recently played items.
                recentlyPlayed.addFirst(RecentEntry(position, resolved.audio))
                if (recentlyPlayed.size > 10)
                    // After one addFirst the size is at most eleven, so removing index 10 drops
                    // the single oldest entry.
                    recentlyPlayed.removeAt(10)

                storage.saveRecentlyPlayedAudioList(recentlyPlayed.map { SavedRecentItem(it.position, it.audio) })
                currentIndex = 0
            } else {
                currentIndex = index
            }
            storage.storeCurrentlyPlayingIndex(currentIndex)
        }
        // On failure the recent list has already taken the unresolved audio; only the emitted
        // event differs.
        val newState = if (resolved.state == PlaybackState.Error) {
            mutablePlaybackState.value = FailedEvent(ErrorItem(resolved.audio))
            PlaybackState.Error
        } else {
            mutablePlaybackState.value = PlayingEvent(newCurrentItem)
            PlaybackState.Playing
        }
        onPlaybackStateChanged(newState)
    }

    /**
     * Replaces the current entry with the new position and saves the whole list. With no current
     * item it only logs.
     */
    fun updatePosition(position: Long) {
        val entry = getCurrentItem()
        if (entry != null) {
            recentlyPlayed[currentIndex] = RecentEntry(position, entry.audio)
            storage.saveRecentlyPlayedAudioList(recentlyPlayed.map { SavedRecentItem(it.position, it.audio) })
        } else {
            Logger.warn()
        }
    }

    fun onPlaybackStateChanged(playbackState: PlaybackState) {
        // Only Closed sets the flag. playAudio passes Playing or Error, so every play clears it.
        playerClosed = (playbackState == PlaybackState.Closed)
        storage.saveWasPlayerClosed(playerClosed)
    }

    /**
     * With persist false the queue is only published, not saved.
     */
    internal fun persistQueue(newQueue: List<QueueEntry>, persist: Boolean) {
        if (persist) {
            storage.saveAudioQueue(
                AudioQueue(
                    nextId = nextQueueId.get(),
                    items = newQueue.map { entry ->
                        SavedQueueItem(entry.id, entry.item)
                    },
                ),
            )
        }
        // The copy keeps later edits to queue out of the emitted value. StateFlow skips a value
        // equal to the current one, so an unchanged queue emits nothing.
        mutableQueueState.value = ArrayList(newQueue)
    }

    private suspend fun playNext() {
        // poll returns null on an empty queue, and the queue is still persisted in that case.
        val next = queue.poll()
        persistQueue(queue, true)
        if (queue.isEmpty()) {
            nextQueueId.set(0)
        }
        val nextAudio = next?.item
        if (nextAudio != null) {
            playAudio(nextAudio, -1, 0, true)
        } else {
            // With nothing left to play, a closed event is emitted, but the stored closed flag is
            // left unchanged.
            mutablePlaybackState.value = ClosedEvent(false)
        }
    }

}
