/*
 * Construction exposes the bridge to the page and subscribes to login state, player state and
 * consent changes; release undoes both. Each page message is moved to the main thread, decoded and
 * dispatched by type. Each decoded request is answered through respond, either at once or from a
 * callback. playerState and reportedAudio are only touched on the main thread: onPlayerState
 * writes them, and the audio handlers read them.
 */
package se.synenia.media.reader.web

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import se.synenia.media.reader.audio.PlayerStateHolder
import se.synenia.media.reader.consentmanagement.ConsentManagementModule
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.web.model.ERROR_CODE_AUDIO_PLAY_PAUSE_FAILED
import se.synenia.media.reader.web.model.ERROR_CODE_AUDIO_QUEUE_DEQUEUE_FAILED
import se.synenia.media.reader.web.model.ERROR_CODE_FEATURE_DISABLED
import se.synenia.media.reader.web.model.ERROR_CODE_LOGIN_FAILED
import se.synenia.media.reader.web.model.ERROR_CODE_LOGOUT_FAILED
import se.synenia.media.reader.web.model.ERROR_CODE_REJECTED
import se.synenia.media.reader.web.model.JsBridgeAudio
import se.synenia.media.reader.web.model.JsBridgeAudioStatus
import se.synenia.media.reader.web.model.JsBridgeEvent
import se.synenia.media.reader.web.model.JsBridgeOutData
import se.synenia.media.reader.web.model.JsBridgeRequest
import se.synenia.media.reader.web.model.JsBridgeResponse
import se.synenia.media.reader.web.model.JsBridgeUser
import se.synenia.media.reader.web.model.STATUS_AUDIO_LOADING
import se.synenia.media.reader.web.model.STATUS_AUDIO_PAUSED
import se.synenia.media.reader.web.model.STATUS_AUDIO_PLAYING
import se.synenia.media.reader.web.model.TYPE_EVENT_AUDIO_STATUS
import se.synenia.media.reader.web.model.TYPE_EVENT_CONSENTS_CHANGE
import se.synenia.media.reader.web.model.TYPE_EVENT_USER_LOGIN
import se.synenia.media.reader.web.model.TYPE_EVENT_USER_LOGOUT
import se.synenia.media.reader.web.model.TYPE_REQUEST_AUDIO_PLAY_PAUSE
import se.synenia.media.reader.web.model.TYPE_REQUEST_AUDIO_QUEUE_DEQUEUE
import se.synenia.media.reader.web.model.TYPE_REQUEST_AUDIO_STATUS
import se.synenia.media.reader.web.model.TYPE_REQUEST_CONSENTS
import se.synenia.media.reader.web.model.TYPE_REQUEST_CONSENT_DIALOG
import se.synenia.media.reader.web.model.TYPE_REQUEST_LOGIN
import se.synenia.media.reader.web.model.TYPE_REQUEST_LOGOUT
import se.synenia.media.reader.web.model.TYPE_REQUEST_NO_ACCESS
import se.synenia.media.reader.web.model.TYPE_REQUEST_USER
import se.synenia.media.reader.web.model.UserConsent
import se.synenia.media.reader.web.model.audioIdToExternal
import se.synenia.media.reader.web.model.audioIdToInternal
import se.synenia.media.reader.web.model.isWebViewAudioId
import se.synenia.prenly.domain.account.service.UserDataProvider
import timber.log.Timber
import unnamed.PlaybackState
import unnamed.PlayerState
import unnamed.UserManagerProvider

/**
 * Joins a web page in the app to the app. The page posts requests (JSON, a JsBridgeRequest) to
 * window.ReaderAppBridge.postMessage; the app answers each with a JsBridgeResponse of the same type
 * and requestId, and tells the page of logins, logouts, its audio's status and consent changes with
 * JsBridgeEvents. Both go to the page by window.postMessage, to the origin of the page's start URL
 * only. A request of a type the bridge does not know is refused (ERROR_CODE_REJECTED).
 */
class JavascriptBridge(
    private val userDataProvider: UserDataProvider,
    private val userManagerProvider: UserManagerProvider,
    url: String,
    private val webView: WebView,
    private val navigationController: NavigationController,
) {
    /**
     * Implemented by the host screen. Both calls come from onMessage, on the main thread.
     */
    interface NavigationController {
        fun showSubscriptionRequiredAlert()

        fun showConsentDialog()
    }

    private val targetOrigin = buildAllowedOrigins(Uri.parse(url)).first()
    /**
     * postMessage arrives on a WebView thread; this handler moves the work to the main thread,
     * where the WebView and the fields are used.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val disposables = CompositeDisposable()
    /**
     * The last state from PlayerStateHolder. It is null until the first emission, and until then
     * no page audio counts as current.
     */
    private var playerState: PlayerState? = null
    /**
     * The status last sent for the page audio in the player. It is null when no page audio is
     * current, which lets onPlayerState send only changes.
     */
    private var reportedAudio: JsBridgeAudioStatus? = null

    init {
        // The page reaches only the methods marked @JavascriptInterface, here postMessage. An
        // added interface shows up in the page from its next load.
        webView.addJavascriptInterface(this, JS_OBJECT_NAME)
        // skip(1) drops the first emission, so only later login and logout changes are sent as
        // events. Errors are only logged.
        disposables.add(userManagerProvider.loginState().skip(1).observeOn(AndroidSchedulers.mainThread()).subscribe({
            sendEvent(if (it) TYPE_EVENT_USER_LOGIN else TYPE_EVENT_USER_LOGOUT, null)
        }, Timber::e))
        // Every player state passes through onPlayerState, on the main thread.
        disposables.add(PlayerStateHolder.getPlayerState().observeOn(AndroidSchedulers.mainThread()).subscribe(::onPlayerState, Timber::e))
        // Only CONSENTS_CHANGED statuses produce an event, which carries the consent report read
        // at that moment.
        disposables.add(ConsentManagementModuleHolder.subscribeForConsentModuleStatusChanges()
            .filter { it == ConsentManagementModule.CmpModuleStatus.CONSENTS_CHANGED }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sendEvent(TYPE_EVENT_CONSENTS_CHANGE, userConsent()) }, Timber::e))
    }

    /** Called by the page, on a thread of the WebView's. */
    @JavascriptInterface
    fun postMessage(message: String) {
        // Nothing is parsed on the WebView thread. The handler queue keeps messages in the order
        // they arrived.
        mainHandler.post { onMessage(message) }
    }

    /**
     * Removes the page's access and stops every subscription, including pending user-data
     * requests. Messages already posted to the handler still run.
     */
    fun release() {
        webView.removeJavascriptInterface(JS_OBJECT_NAME)
        disposables.clear()
    }

    private fun onMessage(message: String) {
        // Malformed JSON or a wrong shape throws SerializationException, a subtype of
        // IllegalArgumentException. Such a message is logged and dropped without a response, since
        // it has no requestId to answer.
        val request = try {
            json.decodeFromString(JsBridgeRequest.serializer(), message)
        } catch (e: IllegalArgumentException) {
            Timber.w(e, "Not a bridge request")
            return
        }
        when (request.type) {
            TYPE_REQUEST_USER -> sendUser(request)
            // The response waits for the login flow's callback: true gives a plain success, false
            // gives ERROR_CODE_LOGIN_FAILED. The login event from the subscription may also reach
            // the page.
            TYPE_REQUEST_LOGIN -> userManagerProvider.login { respond(request, error = if (it) null else ERROR_CODE_LOGIN_FAILED) }
            TYPE_REQUEST_LOGOUT -> userManagerProvider.logout { respond(request, error = if (it) null else ERROR_CODE_LOGOUT_FAILED) }
            // When audio returns null it has already refused the request, so nothing more is sent.
            TYPE_REQUEST_AUDIO_PLAY_PAUSE -> audio(request)?.let { playPause(request, it) }
            TYPE_REQUEST_AUDIO_QUEUE_DEQUEUE -> audio(request)?.let { queueOrDequeue(request, it) }
            TYPE_REQUEST_AUDIO_STATUS -> audio(request)?.let { respond(request, audioStatus(it.audioId)) }
            // Shows the alert and acknowledges at once, without waiting for the user.
            TYPE_REQUEST_NO_ACCESS -> {
                navigationController.showSubscriptionRequiredAlert()
                respond(request)
            }
            // Both consent types are refused with ERROR_CODE_FEATURE_DISABLED while the consent
            // module is off. Otherwise CONSENTS returns the report, and CONSENT_DIALOG opens the
            // dialog and acknowledges at once; later changes reach the page as consent events.
            TYPE_REQUEST_CONSENTS, TYPE_REQUEST_CONSENT_DIALOG -> when {
                !ConsentManagementModuleHolder.isCmpEnabled() -> respond(request, error = ERROR_CODE_FEATURE_DISABLED)
                request.type == TYPE_REQUEST_CONSENTS -> respond(request, userConsent())
                else -> {
                    navigationController.showConsentDialog()
                    respond(request)
                }
            }
            else -> respond(request, error = ERROR_CODE_REJECTED)
        }
    }

    private fun sendUser(request: JsBridgeRequest) {
        // User data goes only to a signed-in user's page; otherwise the request gets
        // ERROR_CODE_REJECTED.
        if (!userManagerProvider.isLoggedIn()) {
            respond(request, error = ERROR_CODE_REJECTED)
            return
        }
        // firstElement takes at most one result, so the request is answered once. An error field
        // in the result, or an error in the stream, both give ERROR_CODE_REJECTED.
        disposables.add(userDataProvider.getUserDataJwt().firstElement().observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (it.error == null) respond(request, JsBridgeUser(it.data)) else respond(request, error = ERROR_CODE_REJECTED)
        }, { respond(request, error = ERROR_CODE_REJECTED) }))
    }

    /** The audio a request names; a request without one is refused. */
    private fun audio(request: JsBridgeRequest): JsBridgeAudio? =
        request.payload?.let { runCatching { json.decodeFromJsonElement(JsBridgeAudio.serializer(), it) }.getOrNull() }
            ?: null.also { respond(request, error = ERROR_CODE_REJECTED) }

    /** Pauses or resumes the page's audio when it is the one in the player, otherwise plays it. */
    private fun playPause(request: JsBridgeRequest, audio: JsBridgeAudio) {
        // Page ids are mapped to the player's internal ids before they are compared with the
        // current item.
        val id = audioIdToInternal(audio.audioId)
        val state = playerState
        when {
            // Playing the current page audio pauses it, and a paused one resumes. Loading, or any
            // other item, falls through to playing from url.
            state?.currentItem?.id == id && state.status.state == PlaybackState.Playing -> PlayerStateHolder.pause()
            state?.currentItem?.id == id && state.status.state == PlaybackState.Paused -> PlayerStateHolder.resume()
            // Returning respond sends the error and skips the success response below.
            audio.url.isNullOrEmpty() -> return respond(request, error = ERROR_CODE_AUDIO_PLAY_PAUSE_FAILED)
            else -> PlayerStateHolder.playExternalAudio(id, audio.url, audio.imageUrl, audio.title.orEmpty(), audio.subtitle.orEmpty(), audio.duration)
        }
        // Sent once the action has started, not when playback changes; the page learns of that
        // from status events.
        respond(request)
    }

    private fun queueOrDequeue(request: JsBridgeRequest, audio: JsBridgeAudio) {
        val id = audioIdToInternal(audio.audioId)
        when {
            // Toggles: a queued audio is removed even without a url, but adding one needs a url.
            PlayerStateHolder.isAudioInTheQueue(id) -> PlayerStateHolder.removeExternalAudioFromQueue(id)
            audio.url.isNullOrEmpty() -> return respond(request, error = ERROR_CODE_AUDIO_QUEUE_DEQUEUE_FAILED)
            else -> PlayerStateHolder.addExternalAudioToQueue(id, audio.url, audio.imageUrl, audio.title.orEmpty(), audio.subtitle.orEmpty(), audio.duration)
        }
        respond(request)
    }

    private fun audioStatus(audioId: String): JsBridgeAudioStatus {
        val id = audioIdToInternal(audioId)
        // Status is only read from the player when this audio is its current item.
        val state = playerState?.takeIf { it.currentItem?.id == id }
        // Null for an audio that is not current, or for a player state with no status name.
        // Example: a queued audio that is not playing gives a null status with the queue flag
        // true.
        val status = when (state?.status?.state) {
            PlaybackState.Playing -> STATUS_AUDIO_PLAYING
            PlaybackState.Loading -> STATUS_AUDIO_LOADING
            PlaybackState.Paused -> STATUS_AUDIO_PAUSED
            else -> null
        }
        // Returns the id in external form, with the queue flag checked independently of playback.
        return JsBridgeAudioStatus(audioIdToExternal(id), status, PlayerStateHolder.isAudioInTheQueue(id))
    }

    /** Tells the page when the status of one of its audios changes, and when it leaves the player. */
    private fun onPlayerState(state: PlayerState) {
        // Stored first, so the audioStatus calls below read the new state.
        playerState = state
        // Only items with page-audio ids are reported; others count as no current audio.
        val id = state.currentItem?.id?.takeIf { it.isWebViewAudioId() }
        val current = id?.let { audioStatus(audioIdToExternal(it)) }
        val previous = reportedAudio
        // When the current audio changed or left the player, the previous one gets a fresh status,
        // which is now null because it is no longer current. Example: going from A to B sends A's
        // stopped status first, then B's.
        if (previous != null && previous.audioId != current?.audioId) sendEvent(TYPE_EVENT_AUDIO_STATUS, audioStatus(previous.audioId))
        // The new status is sent when it is not equal to the one last sent, for example Loading
        // becoming Playing for the same id.
        if (current != null && current != previous) sendEvent(TYPE_EVENT_AUDIO_STATUS, current)
        reportedAudio = current
    }

    /**
     * Missing purpose or service statuses become empty; tcString is passed on as it is.
     */
    private fun userConsent(): UserConsent = ConsentManagementModuleHolder.getConsentReport().let {
        UserConsent(it.purposeConsentsStatus.orEmpty(), it.serviceConsentsStatus.orEmpty(), it.tcString)
    }

    /**
     * Echoes type and requestId so the page can match the answer. With neither data nor error the
     * answer is a plain acknowledgement.
     */
    private fun respond(request: JsBridgeRequest, data: JsBridgeOutData? = null, error: String? = null) =
        send(json.encodeToString(JsBridgeResponse.serializer(), JsBridgeResponse(request.type, request.requestId, data, error)))

    private fun sendEvent(type: String, data: JsBridgeOutData?) =
        send(json.encodeToString(JsBridgeEvent.serializer(), JsBridgeEvent(type, data)))

    private fun send(message: String) {
        // The message, being JSON, goes in as an object literal. The origin is JSON-encoded into a
        // quoted string, so window.postMessage only delivers to that origin.
        webView.evaluateJavascript("window.postMessage($message, ${JsonPrimitive(targetOrigin)});", null)
    }

    companion object {
        /**
         * The page calls window.ReaderAppBridge.postMessage by this name.
         */
        private const val JS_OBJECT_NAME = "ReaderAppBridge"

        @OptIn(ExperimentalSerializationApi::class)
        private val json = Json {
            // Lets the page send fields the request classes do not declare.
            ignoreUnknownKeys = true
            // Null fields are left out of responses and events instead of being written as null.
            explicitNulls = false
            // Keeps kotlinx's class discriminator out of the encoded objects.
            classDiscriminatorMode = ClassDiscriminatorMode.NONE
        }

        /** The origin of the URL as WebView origin rules name it, such as "https://example.com"; "*" for a URL without a host. */
        @JvmStatic
        fun buildAllowedOrigins(uri: Uri): Set<String> {
            // A URL without a host, such as a data: URL, gives "*".
            val host = uri.host ?: return setOf("*")
            return setOf("${uri.scheme}://$host" + if (uri.port != -1) ":${uri.port}" else "")
        }

        /** Runs script at the start of each page of those origins the web view loads. */
        @JvmStatic
        @SuppressLint("RequiresFeature")
        fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler =
            WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOriginRules)
    }
}
