/*
 * connect binds to AudioService through a MediaBrowserCompat. Once connected, it builds a
 * controller, registers the callback and pushes the session's current state, queue and metadata
 * into three BehaviorSubjects. Those subjects replay their latest value, so late subscribers see
 * the present state. play and enqueue need the controller, which exists only between onConnected
 * and onConnectionSuspended; outside that window they only log an error.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Optional
import se.synenia.media.audio.service.AudioService

/** The app's client of AudioService: sends it commands and reports its state, queue and current item. */
class MediaConnection(context: Context) {
    /**
     * The application context is kept so the long-lived browser connection holds no screen's
     * context.
     */
    private val context = context.applicationContext
    private val states = BehaviorSubject.create<PlaybackStateCompat>()
    private val queues = BehaviorSubject.create<List<QueueEntry>>()
    /**
     * Wrapped in Optional because a subject cannot emit null; an empty Optional means there is no
     * current item.
     */
    private val items = BehaviorSubject.create<Optional<AudioItem>>()

    val stateUpdates: Observable<PlaybackStateCompat> = states.hide()
    val queueUpdates: Observable<List<QueueEntry>> = queues.hide()
    val metadataUpdates: Observable<Optional<AudioItem>> = items.hide()

    /** Null until connected to the service. */
    var controller: MediaControllerCompat? = null
        private set

    private val callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // Null states are dropped, so subscribers keep the last real state.
            state?.let(states::onNext)
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
            // A null queue becomes empty. Entries whose extras do not parse are dropped, and each
            // surviving entry keeps its session queue id.
            queues.onNext(queue.orEmpty().mapNotNull { q -> AudioItemParser.parse(q.description.extras)?.let { QueueEntry(q.queueId, it) } })
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Null or unparsable metadata emits an empty Optional, which clears the current item.
            items.onNext(Optional.ofNullable(AudioItemParser.parse(metadata?.bundle)))
        }
    }

    fun connect() {
        // lateinit lets the connection callback refer to the browser it is being passed to.
        lateinit var browser: MediaBrowserCompat
        browser = MediaBrowserCompat(context, ComponentName(context, AudioService::class.java), object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                // The session token is only available once the browser has connected.
                val c = MediaControllerCompat(context, browser.sessionToken)
                c.registerCallback(callback)
                controller = c
                // The callbacks fire only on changes, so the current values are replayed by hand
                // to fill the subjects.
                callback.onPlaybackStateChanged(c.playbackState)
                callback.onQueueChanged(c.queue)
                callback.onMetadataChanged(c.metadata)
            }

            // Clearing the controller makes play and enqueue log an error instead of sending
            // commands.
            override fun onConnectionSuspended() {
                controller?.unregisterCallback(callback)
                controller = null
            }
        }, null)
        // Connecting is asynchronous; the controller appears later, in onConnected.
        browser.connect()
    }

    fun play(item: AudioItem) {
        // The whole item goes along in the extras under AUDIO_ITEM_TO_PLAY, not just its id.
        controller?.transportControls?.playFromMediaId(item.id, Bundle().apply { putParcelable(AudioService.AUDIO_ITEM_TO_PLAY, item) })
            ?: ErrorLogger.logError()
    }

    fun enqueue(item: AudioItem) {
        controller?.addQueueItem(item.toMediaDescription()) ?: ErrorLogger.logError()
    }
}
