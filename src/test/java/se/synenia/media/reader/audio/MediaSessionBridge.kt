/*
 * Routes media session traffic through one shared object, MediaSessionBridge, which holds the
 * newest session that set a callback, along with its last flags, metadata and queue.
 * BridgedMediaSession writes those fields and pushes metadata and queue changes to every
 * registered controller's callbacks. BridgedMediaController joins the list when it is built and
 * answers getQueue and getFlags from the shared fields. Commands from controllers and transport
 * controls all go through MediaSessionBridge.send into the session's callback binder, so nothing
 * arrives until a session has set a non-null callback. The resetter clears the shared state
 * between tests.
 */
package se.synenia.media.reader.audio

import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.ResultReceiver
import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Robolectric's media session service is an empty proxy: what a controller sends never reaches the
 * session, and the session's metadata and queue never reach its controllers (its playback state
 * does, through the compat session's own binder). These shadows carry them across for the newest
 * session, as the system's session service does: commands go into the session's callback binder,
 * metadata and queue go to every controller's callbacks.
 */
object MediaSessionBridge {
    /**
     * Null until a session sets a non-null callback; while it is null, send returns without
     * calling anything.
     */
    var session: MediaSession? = null
    /**
     * Kept as a Long because MediaController.getFlags returns a long, while setFlags receives an
     * Int.
     */
    var flags = 0L
    var metadata: MediaMetadata? = null
    var queue: List<MediaSession.QueueItem>? = null
    /**
     * Filled by each controller's constructor and emptied only by the resetter, so every
     * controller made in a test keeps receiving updates.
     */
    val controllers = mutableListOf<BridgedMediaController>()

    /**
     * The callback binder's methods take the caller's package, pid and uid first; this passes the
     * app's package and the test process's own ids, so each call names the app itself as caller.
     */
    fun send(call: ISessionCallback.(String, Int, Int) -> Unit) {
        // mCbStub is read by reflection from the real session; the return inside the Elvis skips
        // the whole call when no session is set.
        val binder = ReflectionHelpers.getField<ISessionCallback>(session ?: return, "mCbStub")
        binder.call(RuntimeEnvironment.getApplication().packageName, Process.myPid(), Process.myUid())
    }
}

@Implements(MediaSession::class)
class BridgedMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var real: MediaSession

    @ForType(MediaSession::class)
    interface Original {
        @Direct
        fun setCallback(callback: MediaSession.Callback?, handler: Handler?)
    }

    @Implementation
    fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        // A later session that sets a callback replaces the earlier one, which keeps the bridge on
        // the newest session; a null callback leaves the current one in place.
        if (callback != null) MediaSessionBridge.session = real
        // The @Direct reflector runs the real MediaSession.setCallback, so the session still
        // installs its callback; without it this shadow would swallow the call.
        reflector(Original::class.java, real).setCallback(callback, handler)
    }

    @Implementation
    fun setFlags(flags: Int) {
        MediaSessionBridge.flags = flags.toLong()
    }

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        MediaSessionBridge.metadata = metadata
        // Each controller stores the metadata on its shadow before its callbacks hear of it, so a
        // callback that reads getMetadata sees the new value.
        MediaSessionBridge.controllers.forEach { c ->
            c.setMetadata(metadata)
            c.callbacks.forEach { it.onMetadataChanged(metadata) }
        }
    }

    @Implementation
    fun setQueue(queue: List<MediaSession.QueueItem>?) {
        MediaSessionBridge.queue = queue
        MediaSessionBridge.controllers.forEach { c -> c.callbacks.forEach { it.onQueueChanged(queue) } }
    }

    companion object {
        @Resetter
        @JvmStatic
        fun resetBridge() {
            ShadowMediaSession.reset()
            MediaSessionBridge.session = null
            MediaSessionBridge.metadata = null
            MediaSessionBridge.queue = null
            MediaSessionBridge.controllers.clear()
        }
    }
}

@Implements(MediaController::class)
class BridgedMediaController : ShadowMediaController() {
    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        // Metadata is copied before the controller joins the list, so a controller built after the
        // session's last setMetadata still reports it.
        setMetadata(MediaSessionBridge.metadata)
        MediaSessionBridge.controllers += this
    }

    @Implementation
    fun getQueue() = MediaSessionBridge.queue

    @Implementation
    fun getFlags() = MediaSessionBridge.flags

    @Implementation
    fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) =
        MediaSessionBridge.send { p, pid, uid -> onCommand(p, pid, uid, command, args, cb) }

    @Implementation
    fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)
        // The key event travels inside an ACTION_MEDIA_BUTTON intent; true is returned whether or
        // not a session received it.
        MediaSessionBridge.send { p, pid, uid -> onMediaButtonFromController(p, pid, uid, intent) }
        return true
    }
}

/**
 * Each transport call maps to the matching callback-binder method; skipToQueueItem passes the
 * queue item id to onSkipToTrack.
 */
@Implements(MediaController.TransportControls::class)
class BridgedTransportControls {
    @Implementation fun play() = MediaSessionBridge.send { p, pid, uid -> onPlay(p, pid, uid) }
    @Implementation fun pause() = MediaSessionBridge.send { p, pid, uid -> onPause(p, pid, uid) }
    @Implementation fun stop() = MediaSessionBridge.send { p, pid, uid -> onStop(p, pid, uid) }
    @Implementation fun seekTo(pos: Long) = MediaSessionBridge.send { p, pid, uid -> onSeekTo(p, pid, uid, pos) }
    @Implementation fun skipToNext() = MediaSessionBridge.send { p, pid, uid -> onNext(p, pid, uid) }
    @Implementation fun skipToPrevious() = MediaSessionBridge.send { p, pid, uid -> onPrevious(p, pid, uid) }
    @Implementation fun skipToQueueItem(id: Long) = MediaSessionBridge.send { p, pid, uid -> onSkipToTrack(p, pid, uid, id) }

    @Implementation
    fun playFromMediaId(mediaId: String, extras: Bundle?) =
        MediaSessionBridge.send { p, pid, uid -> onPlayFromMediaId(p, pid, uid, mediaId, extras) }

    @Implementation
    fun sendCustomAction(action: String, args: Bundle?) =
        MediaSessionBridge.send { p, pid, uid -> onCustomAction(p, pid, uid, action, args) }
}
