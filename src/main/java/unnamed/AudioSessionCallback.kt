/*
 * Routes media-session transport commands into the AudioService held in service and into
 * TtsService, but only when kind is KIND_MEDIA_SESSION_COMPAT. Every handler first checks kind, so
 * other kinds do nothing, except onMediaButtonEvent, which falls back to the default handling.
 * Most handlers publish a transitional playback state through updatePlaybackState and then pass
 * the queue work to invokeQueueOperation. Pause and seek check the availableActions bitmask and
 * return early when their action is not advertised. Queue edits change audioQueue.queue directly
 * and then call persistQueue.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_CONNECTING
import android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_SKIPPING_TO_NEXT
import android.support.v4.media.session.PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS
import android.support.v4.media.session.PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.view.KeyEvent
import androidx.core.os.BundleCompat
import kotlinx.coroutines.launch
import se.synenia.media.audio.service.AudioService
import se.synenia.media.reader.base.service.MediaButtonAnnouncer
import se.synenia.tts.TtsService
import android.support.v4.media.session.MediaSessionCompat.Callback as SessionCallback
import unnamed.Logger as LogForest

/**
 * Media session callback. With [kind] [KIND_MEDIA_SESSION_COMPAT] it routes transport
 * commands into the [AudioService] held in [service]; any other kind ignores them.
 */
public class AudioSessionCallback(
    @JvmField val service: Any?,
    @JvmField val kind: Int,
) : SessionCallback() {

    /**
     * Calls handleStop with no argument, while the ACTION_CLOSE custom action calls
     * handleStop(true).
     */
    override fun onStop() {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                LogForest.debug()
                (service as AudioService).handleStop()
            }
        }
    }

    override fun onSkipToNext() {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                val audioService = service as AudioService
                // The skipping state is published first, and the move itself is done by the
                // AudioQueueJob handed to the queue.
                audioService.updatePlaybackState(STATE_SKIPPING_TO_NEXT)
                audioService.invokeQueueOperation(AudioQueueJob(audioService))
            }
        }
    }

    override fun onSkipToPrevious() {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                val audioService = service as AudioService
                val current = audioService.currentAudioPositionMillis()
                // The position is integer-divided to whole seconds, so playback restarts only from
                // 6000 ms on. For example, 5999 ms gives 5 and skips to the previous item, while
                // 6000 ms gives 6 and seeks to 0.
                if (current / 1_000 > 5) {
                    TtsService.seekTo(0)
                    audioService.updatePlaybackState(pos = 0L)
                } else {
                    audioService.updatePlaybackState(STATE_SKIPPING_TO_PREVIOUS)
                    audioService.invokeQueueOperation { it.skipToPrevious() }
                }
            }
        }
    }

    override fun onSeekTo(l: Long) {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                val audioService = service as AudioService
                // Seeking is refused unless the ACTION_SEEK_TO bit is set in availableActions; the
                // refusal only logs a warning.
                if ((audioService.availableActions and PlaybackStateCompat.ACTION_SEEK_TO) != PlaybackStateCompat.ACTION_SEEK_TO) {
                    audioService.currentPlaybackStateName
                    LogForest.warn()
                    return
                }
                val duration = TtsService.getAudioDuration()
                val requestedPositionMs = if (l < 0L) {
                    // Negative positions carry an offset from the current position, shifted down by 2^62.
                    val relativePosition = (l + 0x4000000000000000L).toInt()
                    val currentPositionMs = audioService.currentAudioPositionMillis()
                    LogForest.debug()
                    // For example, with the current position at 10000 ms and l = 3000 - 2^62, the
                    // relative part is 3000, so the request is 13000 ms.
                    currentPositionMs + relativePosition
                } else {
                    // Non-negative values are absolute positions in milliseconds, narrowed to Int.
                    l.toInt()
                }
                // The request is clamped to the audio duration. With a duration of 12000, the
                // 13000 from the relative example becomes 12000, and any negative sum becomes 0.
                val seekPositionMs = requestedPositionMs.coerceIn(0, duration)
                LogForest.debug()
                TtsService.seekTo(seekPositionMs)
                // The reported position is the clamped value that was actually seeked to.
                audioService.updatePlaybackState(pos = seekPositionMs.toLong())
            }
        }
    }

    override fun onSkipToQueueItem(l: Long) {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                LogForest.debug()
                val audioService = service as AudioService
                // The queue-item state is published before the queue operation is given the id l.
                audioService.updatePlaybackState(STATE_SKIPPING_TO_QUEUE_ITEM)
                audioService.invokeQueueOperation { it.removeFromQueue(l) }
            }
        }
    }

    override fun onPlayFromMediaId(mediaId: String?, bundle: Bundle?) {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                if (bundle != null) {
                    // The item to play is read only from the bundle extra. A missing bundle or a
                    // missing item is logged as an error, and neither the state nor the queue
                    // changes.
                    val item = BundleCompat.getParcelable(bundle, EXTRA_AUDIO_ITEM_TO_PLAY, AudioItem::class.java)
                    if (item == null) {
                        LogForest.error()
                    } else {
                        val audioService = service as AudioService
                        audioService.updatePlaybackState(STATE_CONNECTING)
                        // The single item is wrapped in a one-element list so it can use the same
                        // addToQueue path as ACTION_PLAY_ALL_ITEMS.
                        audioService.invokeQueueOperation { it.addToQueue(arrayListOf(item)) }
                    }
                } else {
                    LogForest.error()
                }
            }
        }
    }

    override fun onCustomAction(s: String?, bundle: Bundle?) {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                LogForest.debug()
                if (s != null) {
                    val audioService = service as AudioService
                    when (s) {
                        ACTION_PLAY_ALL_ITEMS -> {
                            if (bundle != null) {
                                @Suppress("DEPRECATION")
                                val items: ArrayList<AudioItem>? = if (Build.VERSION.SDK_INT >= 34) {
                                    BundleCompat.getParcelableArrayList(
                                        bundle,
                                        ACTION_PLAY_ALL_ITEMS_ITEMS_KEY,
                                        AudioItem::class.java,
                                    )
                                } else {
                                    bundle.getParcelableArrayList(ACTION_PLAY_ALL_ITEMS_ITEMS_KEY)
                                }
                                // A null or empty list is logged as an error and leaves the queue
                                // unchanged.
                                if (!items.isNullOrEmpty()) {
                                    audioService.invokeQueueOperation { it.addToQueue(items) }
                                } else {
                                    LogForest.error()
                                }
                            } else {
                                LogForest.error()
                            }
                        }
                        ACTION_REMOVE_ALL -> {
                            // The in-memory queue is emptied first, and then an empty list is
                            // persisted so the stored queue matches it.
                            val q = audioService.audioQueue
                            q.queue.clear()
                            q.persistQueue(emptyList(), true)
                        }
                        ACTION_CLOSE -> audioService.handleStop(true)
                        else -> LogForest.warn()
                    }
                } else {
                    LogForest.warn()
                }
            }
        }
    }

    override fun onMediaButtonEvent(intent: Intent?): Boolean {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                // While playback is active, the default handling in the base callback takes over
                // and dispatches the button to the transport methods.
                if (PlaybackActions.isActive((service as AudioService).currentPlaybackState)) {
                    return super.onMediaButtonEvent(intent)
                }
                // While playback is inactive, media button presses are consumed and only announced on release.
                if (intent != null && Intent.ACTION_MEDIA_BUTTON == intent.action) {
                    @Suppress("DEPRECATION")
                    val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    if (keyEvent != null) {
                        // Both the down and the up event of a press are consumed, but only the up
                        // event is announced, so each press is announced once.
                        if (keyEvent.action == KeyEvent.ACTION_UP) {
                            MediaButtonAnnouncer.announceEvent()
                        }
                        return true
                    }
                }
                // Intents that are not media-button intents, or that carry no key event, are
                // reported as unhandled.
                return false
            }
            else -> return super.onMediaButtonEvent(intent)
        }
    }

    override fun onPause() {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                LogForest.debug()
                val audioService = service as AudioService
                // As in onSeekTo, pausing is refused unless ACTION_PAUSE is advertised.
                if ((audioService.availableActions and PlaybackStateCompat.ACTION_PAUSE) != PlaybackStateCompat.ACTION_PAUSE) {
                    audioService.currentPlaybackStateName
                    LogForest.warn()
                    return
                }
                TtsService.pausePlayback()
                // The progress ticker is stopped before the position is read. The same position is
                // then reported in the paused state and stored on the queue through
                // updatePosition.
                audioService.stopAudioProgressTicker()
                val pos = audioService.currentAudioPositionMillis().toLong()
                audioService.updatePlaybackState(STATE_PAUSED, pos)
                audioService.audioQueue.updatePosition(pos)
            }
        }
    }

    override fun onPlay() {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                LogForest.debug()
                val audioService = service as AudioService
                // The session's state is read before the checks, so playIfReady sees the state as
                // it was before this call.
                val state = audioService.session.controller.playbackState.state
                // A missing ACTION_PLAY only logs a warning. Unlike pause and seek, control still
                // falls through to playIfReady.
                if ((audioService.availableActions and PlaybackStateCompat.ACTION_PLAY) != PlaybackStateCompat.ACTION_PLAY) {
                    audioService.currentPlaybackStateName
                    LogForest.warn()
                } else if (audioService.currentAudioPositionMillis() > 0) {
                    TtsService.resumePlayback()
                    audioService.updatePlaybackState(STATE_PLAYING, audioService.currentAudioPositionMillis().toLong())
                    return
                }
                playIfReady(state)
            }
        }
    }

    override fun onPlayFromUri(uri: Uri?, bundle: Bundle?) {
        when (kind) {
            // Playing from a URI is only logged and does nothing else.
            KIND_MEDIA_SESSION_COMPAT -> LogForest.debug()
        }
    }

    override fun onAddQueueItem(description: MediaDescriptionCompat) {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                // If the extras yield no item, nothing is added.
                AudioItemParser.parse(description.extras)?.also { item ->
                    val q = ((service as AudioService).audioQueue)
                    // Each added entry takes a fresh id from incrementAndGet on nextQueueId. The
                    // whole queue is then persisted.
                    q.queue.add(QueueEntry(q.nextQueueId.incrementAndGet(), item))
                    q.persistQueue(q.queue, true)
                }
            }
        }
    }

    override fun onRemoveQueueItem(description: MediaDescriptionCompat) {
        when (kind) {
            KIND_MEDIA_SESSION_COMPAT -> {
                AudioItemParser.parse(description.extras)?.also { item ->
                    val q = ((service as AudioService).audioQueue)
                    // Entries of the same item id are removed, then the remaining queue is
                    // persisted.
                    q.queue.removeAll { it.item.id == item.id }
                    // Every entry whose item id matches is removed, including duplicates. The
                    // queue is persisted even when nothing matched.
                    q.persistQueue(q.queue, true)
                }
            }
        }
    }

    /**
     * Starting is attempted only from STOPPED, PAUSED or ERROR. For example, a call from onPlay at
     * position 0 in PAUSED moves to CONNECTING and launches resumeCurrent on the service's
     * coroutineScope. Any other state, such as PLAYING or CONNECTING, only logs a warning.
     */
    fun playIfReady(state: Int) {
        val audioService = service as AudioService
        when (state) {
            STATE_STOPPED,
            STATE_PAUSED,
            STATE_ERROR,
            -> {
                audioService.updatePlaybackState(STATE_CONNECTING)
                audioService.coroutineScope.launch { audioService.audioQueue.resumeCurrent() }
            }
            else -> {
                audioService.currentPlaybackStateName
                LogForest.warn()
            }
        }
    }

    /**
     * KIND_MEDIA_SESSION_COMPAT is the only kind the handlers act on. The action and extra strings
     * must match what controllers send in onCustomAction and onPlayFromMediaId.
     */
    private companion object {
        const val KIND_MEDIA_SESSION_COMPAT = 1
        const val ACTION_PLAY_ALL_ITEMS = "media.action.PLAY_ALL_ITEMS"
        const val ACTION_PLAY_ALL_ITEMS_ITEMS_KEY = "media.action.PLAY_ALL_ITEMS_ITEMS_KEY"
        const val ACTION_REMOVE_ALL = "media.action.REMOVE_ALL"
        const val ACTION_CLOSE = "media.action.CLOSE"
        const val EXTRA_AUDIO_ITEM_TO_PLAY = "com.synenia.PRENLY_AUDIO_ITEM_TO_PLAY"
    }
}
