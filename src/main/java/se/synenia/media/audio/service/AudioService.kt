/*
 * Plays audio through TtsService behind a MediaSessionCompat and publishes playback state,
 * metadata and artwork to media controllers and a notification. onCreate builds the session, then
 * the notification and focus managers from its controller, then the AudioQueuePlayer, and finally
 * launches two observer loops on the lifecycle coroutine scope. playFromUri requests focus, asks
 * for foreground status through a self-addressed intent that onStartCommand turns into
 * goForeground, starts TtsService and the progress ticker, and then publishes state, metadata and
 * thumbnails. handleStop and handleErrorGettingAudioToPlay undo that work, and the isForeground
 * flag keeps foreground start and stop paired. Queue work runs as coroutines on the service
 * lifecycle scope, so it ends with the service.
 */
package se.synenia.media.audio.service

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import androidx.lifecycle.coroutineScope
import androidx.media.MediaBrowserServiceCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.core.app.PendingIntentCompat.getActivity
import io.reactivex.rxjava3.disposables.Disposable
import org.koin.android.ext.android.inject
import se.synenia.tts.TtsService
import unnamed.ArticleAudioDetailsProvider
import unnamed.AudioFocusManager
import unnamed.AudioItemParser
import unnamed.AudioQueuePlayer
import unnamed.AudioQueueStorage
import unnamed.AudioSessionCallback
import unnamed.AutoAdvanceListener
import unnamed.ErrorItem
import unnamed.ExternalAudioDetailsProvider
import unnamed.ExternalAudioItem
import unnamed.MediaNotificationManager
import unnamed.PlaybackActions
import unnamed.PlaybackState
import unnamed.PrenlyAudioItem
import unnamed.Logger as AudioLogger

/**
 * Implements LifecycleOwner through ServiceLifecycleDispatcher, so lifecycle.coroutineScope
 * follows the service's create, start and destroy callbacks.
 */
class AudioService : MediaBrowserServiceCompat(), LifecycleOwner {

    /**
     * Assigned in onCreate; reading it earlier throws, because it is lateinit.
     */
    lateinit var session: MediaSessionCompat
    /**
     * Must be assigned before the first getAvailableActions call, which reads its index, history
     * and queue. onCreate sets it before publishing the initial playback state.
     */
    lateinit var audioQueue: AudioQueuePlayer

    /**
     * The same instance is registered in onCreate and removed in onDestroy, so it must not be
     * recreated.
     */
    private val audioEndListener = AutoAdvanceListener(this)

    /**
     * Each lifecycle callback below notifies this dispatcher before calling super, as the
     * dispatcher requires.
     */
    private val lifecycleDispatcher = ServiceLifecycleDispatcher(this)
    override val lifecycle: Lifecycle get() = lifecycleDispatcher.lifecycle
    val coroutineScope: LifecycleCoroutineScope get() = lifecycle.coroutineScope

    /**
     * Becomes true when foreground start is requested and false when the foreground is left;
     * getAndSet makes each transition act only once.
     */
    private val isForeground = AtomicBoolean(false)

    private val articleAudioDetailsProvider: ArticleAudioDetailsProvider by inject()

    val externalAudioDetailsProvider: ExternalAudioDetailsProvider by inject()

    private val queueStorageProvider: AudioQueueStorage by inject()

    private lateinit var focusManager: AudioFocusManager
    private lateinit var notificationManager: MediaNotificationManager

    /**
     * Starts as an empty disposable, so onDestroy can dispose it without a null check.
     */
    private var queueArticleAudioDisposable: Disposable = Disposable.empty()
    /**
     * Null when no ticker has been started or after stopAudioProgressTicker;
     * startAudioProgressTicker reuses a job that is still active.
     */
    private var savingAudioProgressTicker: Job? = null

    /**
     * Recomputed on each read from the session's current state and the queue's position.
     */
    val availableActions: Long get() = getAvailableActions(currentPlaybackState)

    /**
     * Falls back to STATE_NONE when there is no controller or no state has been set.
     */
    val currentPlaybackState: Int
        get() = session.controller?.playbackState?.state ?: PlaybackStateCompat.STATE_NONE

    /**
     * Maps the numeric state to a readable name; any value not listed gives "Unknown".
     */
    val currentPlaybackStateName get() = when (currentPlaybackState) {
        PlaybackStateCompat.STATE_NONE -> "None"
        PlaybackStateCompat.STATE_STOPPED -> "Stopped"
        PlaybackStateCompat.STATE_PAUSED -> "Paused"
        PlaybackStateCompat.STATE_PLAYING -> "Playing"
        PlaybackStateCompat.STATE_FAST_FORWARDING -> "FastForwarding"
        PlaybackStateCompat.STATE_REWINDING -> "Rewinding"
        PlaybackStateCompat.STATE_BUFFERING -> "Buffering"
        PlaybackStateCompat.STATE_ERROR -> "Error"
        PlaybackStateCompat.STATE_CONNECTING -> "Connecting"
        PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS -> "SkippingToPrevious"
        PlaybackStateCompat.STATE_SKIPPING_TO_NEXT -> "SkippingToNext"
        PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM -> "SkippingToQueueItem"
        else -> "Unknown"
    }

    override fun onBind(intent: Intent?): IBinder? {
        lifecycleDispatcher.onServicePreSuperOnBind()

        return super.onBind(intent)
    }

    /**
     * The order matters: the dispatcher runs before super, the managers need session.controller,
     * and audioQueue must exist before getAvailableActions runs for the initial state.
     */
    override fun onCreate() {
        AudioLogger.debug()

        lifecycleDispatcher.onServicePreSuperOnCreate()

        logInCrashlytics("AudioService onCreate()")

        super.onCreate()

        // When the package has no launch intent this stays null, and the session gets no activity
        // to open.
        val activityPendingIntent = packageManager?.getLaunchIntentForPackage(packageName)?.let {
            getActivity(this, 0, it, 0, false)
        }

        session = MediaSessionCompat(this, TAG)

        notificationManager = MediaNotificationManager(applicationContext, session.controller)
        focusManager = AudioFocusManager(applicationContext, session.controller)

        audioQueue = AudioQueuePlayer(this, queueStorageProvider, articleAudioDetailsProvider)

        session.setFlags(
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
            MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        )
        session.setSessionActivity(activityPendingIntent)
        // Handler() binds to the looper of the thread running onCreate, so session callbacks
        // arrive on that thread.
        session.setCallback(AudioSessionCallback(this, 1), Handler())

        session.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE)
        session.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE)
        session.setPlaybackToLocal(AudioManager.STREAM_MUSIC)

        // Gives the session an initial STOPPED state at position 0 and speed 0;
        // updatePlaybackState only publishes when a state already exists, so later updates depend
        // on this one.
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(
                    PlaybackStateCompat.STATE_STOPPED,
                    0L,
                    0f,
                    SystemClock.elapsedRealtime()
                )
                .setActions(getAvailableActions(PlaybackStateCompat.STATE_STOPPED))
                .build()
        )

        // Media button presses are delivered as ACTION_MEDIA_BUTTON broadcasts restricted to this
        // package.
        session.setMediaButtonReceiver(
            PendingIntent.getBroadcast(
                this, 0,
                Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(packageName),
                PendingIntent.FLAG_MUTABLE
            )
        )

        TtsService.addAudioEndListener(audioEndListener)

        // Publishing the token lets browser clients connect to the session only after it has been
        // fully configured.
        sessionToken = session.sessionToken

        AudioLogger.debug()

        logInCrashlytics("AudioService onCreate() completed")

        // The observers start last so that every field they might touch is already initialized.
        observeQueueState()
        observeAudioToPlay()
    }

    /**
     * Tears down in roughly reverse order of setup: unregister the listener, release the session,
     * dispose, then cancel the notification before super.
     */
    override fun onDestroy() {
        AudioLogger.debug()

        lifecycleDispatcher.onServicePreSuperOnDestroy()

        logInCrashlytics("DESTROYING AudioService")

        TtsService.removeAudioEndListener(audioEndListener)
        session.release()

        queueArticleAudioDisposable.dispose()

        notificationManager.cancel()

        super.onDestroy()

        AudioLogger.debug()
    }

    /**
     * Every client gets the same empty root, and onLoadChildren returns no items, so clients can
     * connect and control the session but have nothing to browse.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(MEDIA_BROWSER_ROOT_EMPTY, null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(mutableListOf())
    }

    /**
     * Only the private START_FOREGROUND action, sent by startForegroundServiceIfNeeded, promotes
     * the service; any other intent is just logged.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AudioLogger.debug()

        lifecycleDispatcher.onServicePreSuperOnStart()

        logInCrashlytics("onStartCommand(intent[$intent], flags[$flags], startId[$startId])")

        when (intent?.action) {
            INTENT_ACTION_START_FOREGROUND -> goForeground()
            else -> AudioLogger.info()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Swiping the app's task away stops playback with stopTts false, so the closed flag stays
     * false and the queue is not told it closed.
     */
    override fun onTaskRemoved(intent: Intent?) {
        AudioLogger.debug()

        super.onTaskRemoved(intent)

        handleStop()
    }

    /**
     * Both API branches use the three-argument overload with the media playback type. Any
     * exception while building the notification or starting the foreground is logged, recorded in
     * Crashlytics and ends the service with stopSelf.
     */
    private fun goForeground() {
        try {
            val notification = notificationManager.build()
            val id = notificationManager.notificationId

            val foregroundServiceType = foregroundServiceType()

            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                    startForeground(id, notification, foregroundServiceType)

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    startForeground(id, notification, foregroundServiceType)

                else -> startForeground(id, notification)
            }
        } catch (e: Exception) {
            AudioLogger.warn()

            logInCrashlytics("Couldn't start AudioService in the foreground")
            FirebaseCrashlytics.getInstance().recordException(e)

            stopSelf()
        }
    }

    /**
     * Passes the metadata straight to the session; null is forwarded as is.
     */
    fun updateMetadata(meta: MediaMetadataCompat?) {
        session.setMetadata(meta)
    }

    /**
     * Does nothing without a bitmap. Otherwise it copies meta and puts the same image under the
     * display icon, art and album art keys.
     */
    fun updateMetadataArt(meta: MediaMetadataCompat, bm: Bitmap?) {
        if (bm == null) return

        // Square-crop the artwork on API 29 to 32
        val bmSafe = if (Build.VERSION.SDK_INT in Build.VERSION_CODES.Q until Build.VERSION_CODES.TIRAMISU) {
            // Crops to the shorter side, so a 1200x800 bitmap becomes 800x800;
            // OPTIONS_RECYCLE_INPUT recycles the original bitmap.
            val size = min(bm.width, bm.height)
            ThumbnailUtils.extractThumbnail(bm, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        } else {
            bm
        }

        updateMetadata(
            MediaMetadataCompat.Builder(meta)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bmSafe)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bmSafe)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmSafe)
                .build()
        )
    }

    /**
     * With no arguments it republishes the current state at position 0. Speed is 1 only for
     * playing, fast forwarding and rewinding, and 0 otherwise. For example, STATE_PAUSED at 3000
     * gives speed 0, position 3000 and the paused action set.
     */
    fun updatePlaybackState(state: Int = currentPlaybackState, pos: Long = 0L, stopped: Boolean = false) {
        var speed = 0f

        when (state) {
            PlaybackStateCompat.STATE_PLAYING,
            PlaybackStateCompat.STATE_FAST_FORWARDING,
            PlaybackStateCompat.STATE_REWINDING -> speed = 1f
        }

        // Builds on the existing state so its other fields carry over, but the extras are replaced
        // by a bundle that holds only the closed flag.
        session.controller.playbackState?.let {
            session.setPlaybackState(
                PlaybackStateCompat.Builder(it)
                    .setState(state, pos, speed, SystemClock.elapsedRealtime())
                    .setActions(getAvailableActions(state))
                    .setExtras(
                        Bundle().apply {
                            putBoolean(KEY_STATE_CLOSED, stopped)
                        }
                    )
                    .build()
            )
        }
    }

    /**
     * Only the first call while the service is not in the foreground sends the intent. The service
     * then goes foreground when onStartCommand receives it.
     */
    private fun startForegroundServiceIfNeeded() {
        if (!isForeground.getAndSet(true)) {
            applicationContext.let {
                val i = Intent(INTENT_ACTION_START_FOREGROUND, null, it, AudioService::class.java)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.startForegroundService(i)
                } else {
                    it.startService(i)
                }
            }
        }
    }

    /**
     * Clearing the reference lets the next startAudioProgressTicker launch a new job.
     */
    fun stopAudioProgressTicker() {
        savingAudioProgressTicker?.cancel()
        savingAudioProgressTicker = null
    }

    /**
     * Acts only if the flag was set, and removes the notification along with the foreground
     * status.
     */
    private fun stopForegroundIfNeeded() {
        if (isForeground.getAndSet(false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
        }
    }

    /**
     * Starts from a base set and then clears skip next and skip previous according to the queue's
     * position in history and the queue.
     */
    private fun getAvailableActions(state: Int): Long {
        // When PlaybackActions.isActive(state) holds, a paused state gets everything except PAUSE
        // and any other state gets everything except PLAY; otherwise only play from URI and the
        // two skips remain.
        var available =
            if (PlaybackActions.isActive(state)) {
                if (PlaybackActions.isActive(state) && state != PlaybackStateCompat.STATE_PAUSED) {
                    PLAYBACK_ACTIONS_ALL and PlaybackStateCompat.ACTION_PLAY.inv()
                } else {
                    PLAYBACK_ACTIONS_ALL and PlaybackStateCompat.ACTION_PAUSE.inv()
                }
            } else {
                PlaybackStateCompat.ACTION_PLAY_FROM_URI or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            }

        // With a history of 3: at index 0, next stays available unless the queue is empty; at
        // index 2, next stays (1 < 3) but previous is cleared (3 >= 3).
        val currentIndex = audioQueue.currentIndex
        // Next steps forward through the recently played items (index 0 is the newest), or takes
        // the head of the queue when the newest is current; with no queue it is disabled there.
        if (if (currentIndex < 1) audioQueue.queue.isEmpty() else currentIndex - 1 >= audioQueue.history.size) {
            available = available and PlaybackStateCompat.ACTION_SKIP_TO_NEXT.inv()
        }

        audioQueue.history.run {
            val nextIndex = audioQueue.currentIndex + 1

            // Previous steps back to an older recently played item, so it needs one after the
            // current index.
            if (size <= 0 || nextIndex <= -1 || nextIndex >= size) {
                available = available and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS.inv()
            }
        }

        return available
    }

    /**
     * Launches the operation on the lifecycle scope and returns at once. Callers do not wait for
     * it, and operations launched back to back may interleave at suspension points.
     */
    fun invokeQueueOperation(operation: suspend (AudioQueuePlayer) -> Unit) {
        coroutineScope.launch {
            operation(audioQueue)
        }
    }

    /**
     * Publishes BUFFERING first so controllers see a transition while skipToNext runs
     * asynchronously.
     */
    fun autoStartNextItem() {
        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING)

        invokeQueueOperation { queue ->
            queue.skipToNext()
        }
    }

    /**
     * Any exception from TtsService gives position 0 instead of propagating to callers.
     */
    fun currentAudioPositionMillis(): Int =
        try {
            TtsService.getCurrentAudioPosition()
        } catch (e: Exception) {
            AudioLogger.warn()
            0
        }

    /**
     * Launched once from onCreate; the loop's lifetime is bound to the service lifecycle scope.
     */
    private fun observeAudioToPlay() {
        coroutineScope.launch { observeAudioToPlayLoop(this@AudioService) }
    }

    private fun observeQueueState() {
        coroutineScope.launch { observeQueueStateLoop(this@AudioService) }
    }

    /**
     * A null uri or null meta returns before any side effect. A denied focus request is only
     * logged, and playback continues anyway.
     */
    fun playFromUri(uri: Uri?, meta: MediaMetadataCompat?, startPositionMs: Float) {
        AudioLogger.debug()

        if (uri == null) {
            AudioLogger.info()
            return
        }

        if (meta == null) {
            AudioLogger.error()
            return
        }

        val focusResult = focusManager.requestToStart()
        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AudioLogger.error()
        }

        startForegroundServiceIfNeeded()

        // The start position is passed divided by 1000, so 12500 ms becomes 12.5.
        session.isActive = true

        // Each play call gets a fresh id from the shared counter.
        TtsService.play(
            PLAYBACK_ID.incrementAndGet().let { "audio:$it" },
            uri,
            startPositionMs / 1000,
            false
        )

        // Started after play; if a ticker job is still active it is kept rather than duplicated.
        startAudioProgressTicker()

        // The reported position is read from TtsService right after play, not taken from
        // startPositionMs.
        updatePlaybackState(
            state = PlaybackStateCompat.STATE_PLAYING,
            pos = currentAudioPositionMillis().toLong()
        )

        updateMetadata(meta)

        // Runs after updateMetadata so the staleness checks in the callbacks compare against this
        // meta.
        runThumbnailFetching(meta)
    }

    private fun startAudioProgressTicker() {
        val ticker = savingAudioProgressTicker
        if (ticker != null && ticker.isActive) return

        savingAudioProgressTicker = coroutineScope.launch { saveAudioProgressLoop(this@AudioService) }
    }

    /**
     * Items without a thumbnailId fetch nothing. Results for items that are no longer current are
     * dropped: Prenly items are checked against the current art URI, external items against the
     * current media id.
     */
    fun runThumbnailFetching(meta: MediaMetadataCompat?) {
        if (meta == null) return

        val audioItem = AudioItemParser.parse(meta.bundle)

        when (audioItem) {
            is PrenlyAudioItem -> {
                audioItem.thumbnailId?.let { thumbnailId ->
                    articleAudioDetailsProvider.fetchThumbnail(
                        audioItem.issueId,
                        audioItem.titleId,
                        audioItem.articleId.toInt(),
                        thumbnailId
                    ) { audioId, result ->
                        val artUrl =
                            session.controller.metadata?.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)?.let { s ->
                                Uri.parse(s)
                            } ?: Uri.EMPTY

                        // Only apply the artwork if it still belongs to the current metadata
                        if (audioId == artUrl.toString()) {
                            updateMetadataArt(meta, result)
                        }
                    }
                }
            }

            is ExternalAudioItem -> {
                audioItem.thumbnailId?.let { thumbnailUrl ->
                    // Glide starts its loads on the main thread and delivers the bitmap back there;
                    // a failed load leaves the artwork as it is.
                    coroutineScope.launch {
                        // Any failure becomes null, and updateMetadataArt ignores a null bitmap.
                        val bitmap = runCatching { externalAudioDetailsProvider.fetchThumbnail(thumbnailUrl) }.getOrNull()
                        // The id is read after the fetch, so if another item started in the
                        // meantime its metadata is not overwritten.
                        val currentId = session.controller.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                        if (currentId == meta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
                            updateMetadataArt(meta, bitmap)
                        }
                    }
                }
            }

            else -> AudioLogger.info()
        }
    }

    /**
     * Adds a breadcrumb to the Crashlytics log, not a recorded exception.
     */
    private fun logInCrashlytics(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    /**
     * Returns 0 below Q; goForeground only uses the typed startForeground on Q and above.
     */
    private fun foregroundServiceType() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        } else {
            0
        }

    /**
     * The order is: stop audio, stop the ticker, abandon focus, leave the foreground, then publish
     * STOPPED at position 0. The closed flag and the queue's Closed event follow stopTts, and the
     * session is deactivated last.
     */
    fun handleStop(stopTts: Boolean = false) {
        TtsService.stopAudioOnly()
        stopAudioProgressTicker()

        focusManager.abandon()

        stopForegroundIfNeeded()

        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED, stopped = stopTts)
        if (stopTts) audioQueue.onPlaybackStateChanged(PlaybackState.Closed)

        session.isActive = false
    }

    /**
     * On error the audio stops and focus and the foreground are released, but the session stays
     * active; when the error is an ErrorItem its item's metadata is shown.
     */
    fun handleErrorGettingAudioToPlay(err: Exception) {
        AudioLogger.warn()

        TtsService.stopAudioOnly()
        // The error state is published at the default position 0, with the error action set from
        // getAvailableActions.
        updatePlaybackState(state = PlaybackStateCompat.STATE_ERROR)
        (err as? ErrorItem)?.let { updateMetadata(it.item.toMetadata()) }

        focusManager.abandon()

        stopForegroundIfNeeded()
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every service instance in the process;
         * the first play id is "audio:1".
         */
        private val PLAYBACK_ID = AtomicInteger()

        private const val MEDIA_BROWSER_ROOT_EMPTY = "_EMPTY_"

        private const val TAG = "AudioService"

        const val AUDIO_ITEM_JSON = "com.synenia.AUDIO_ITEM_JSON"
        const val AUDIO_ITEM_TO_PLAY = "com.synenia.PRENLY_AUDIO_ITEM_TO_PLAY"

        const val AUDIO_QUEUE_ITEM_DURATION_MILLIS = "DURATION_MILLIS_ID"
        const val AUDIO_QUEUE_ITEM_TEMP_ID_PREFIX = "QUEUE"

        const val CUSTOM_ACTION_CLOSE = "media.action.CLOSE"
        const val CUSTOM_ACTION_REMOVE_ALL_QUEUE_ITEMS = "media.action.REMOVE_ALL"

        const val CUSTOM_ACTION_PLAY_ITEMS_BATCH = "media.action.PLAY_ALL_ITEMS"
        const val CUSTOM_ACTION_PLAY_ITEMS_BATCH_ITEMS = "media.action.PLAY_ALL_ITEMS_ITEMS_KEY"

        const val JUMP_TO_AUDIO_BEGINNING_THRESHOLD = 5
        const val SAVE_CURRENT_AUDIO_PROGRESS_INTERVAL = 1_000L

        /**
         * Extras key set by updatePlaybackState; it is true only when handleStop runs with stopTts
         * = true.
         */
        const val KEY_STATE_CLOSED = "state.CLOSED"

        /**
         * Private action that links startForegroundServiceIfNeeded to onStartCommand.
         */
        private const val INTENT_ACTION_START_FOREGROUND = "intent.action.START_FOREGROUND"

        /**
         * Union of every transport action the service supports; getAvailableActions removes
         * actions from this set.
         */
        private const val PLAYBACK_ACTIONS_ALL =
            PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SEEK_TO or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_FROM_URI
    }
}
