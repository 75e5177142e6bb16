package se.synenia.media.reader.web.model

/**
 * Event from host
 */
const val TYPE_EVENT_USER_LOGIN = "prenly_on_user_login"

/**
 * Event from host
 */
const val TYPE_EVENT_USER_LOGOUT = "prenly_on_user_logout"

/**
 * Event from host
 */
const val TYPE_EVENT_AUDIO_STATUS = "prenly_on_audio_status_change"

/**
 * Event from host.
 */
const val TYPE_EVENT_CONSENTS_CHANGE = "prenly_on_user_consent_change"

/**
 * Request from host
 */
const val TYPE_REQUEST_LOGIN = "prenly_login"

/**
 * Request from host
 */
const val TYPE_REQUEST_LOGOUT = "prenly_logout"

/**
 * Request from host
 */
const val TYPE_REQUEST_USER = "prenly_get_user_jwt"

/**
 * Request from host
 */
const val TYPE_REQUEST_AUDIO_QUEUE_DEQUEUE = "prenly_queue_dequeue_audio"

/**
 * Request from host
 */
const val TYPE_REQUEST_CONSENTS = "prenly_get_user_consent"

/**
 * Request from host
 */
const val TYPE_REQUEST_AUDIO_PLAY_PAUSE = "prenly_play_pause_audio"

/**
 * Request from host
 */
const val TYPE_REQUEST_AUDIO_STATUS = "prenly_get_audio_status"

/**
 * Request from host
 */
const val TYPE_REQUEST_NO_ACCESS = "prenly_show_no_access_alert"

/**
 * Request from host.
 */
const val TYPE_REQUEST_CONSENT_DIALOG = "prenly_show_user_consent_dialog"

/**
 * Default error code for request failures
 */
const val ERROR_CODE_REJECTED = "rejected"

/**
 * Error code for unsuccessful "Play/Pause" request
 */
const val ERROR_CODE_AUDIO_PLAY_PAUSE_FAILED = "play_pause_audio_failed"

/**
 * Error code for unsuccessful "Add/Remove from queue" request
 */
const val ERROR_CODE_AUDIO_QUEUE_DEQUEUE_FAILED = "queue_dequeue_audio_failed"

/**
 * Error code for unsuccessful "Login" request
 */
const val ERROR_CODE_LOGIN_FAILED = "login_failed"

/**
 * Error code for unsuccessful "Logout" request
 */
const val ERROR_CODE_LOGOUT_FAILED = "logout_failed"

/**
 * Error code for unsuccessful request due to an expected feature being disabled
 */
const val ERROR_CODE_FEATURE_DISABLED = "feature_disabled"

/**
 * Audio status "playing", the audio is actively playing
 */
const val STATUS_AUDIO_PLAYING = "playing"

/**
 * Audio status "loading", audio is in the process of being loaded
 */
const val STATUS_AUDIO_LOADING = "loading"

/**
 * Audio status "paused", audio is paused
 */
const val STATUS_AUDIO_PAUSED = "paused"

/**
 * Every internal WebView audio ID starts with this; changing it orphans IDs already converted.
 */
private const val AUDIO_ID_PREFIX = "ext-wv-"

/**
 * Extend reported audio ID to be unique across audio players.
 */
internal fun audioIdToInternal(audioId: String): String {
    // Blank IDs and IDs already carrying the prefix pass through unchanged, so calling this twice
    // never double-prefixes, e.g. "42" becomes "ext-wv-42" both times.
    return if (audioId.isNotBlank() && !audioId.isWebViewAudioId()) "$AUDIO_ID_PREFIX$audioId"
    else audioId
}

/**
 * Extract non extended ID for external use.
 */
internal fun audioIdToExternal(audioId: String): String {
    // Removes only an exact, case-sensitive leading prefix; IDs without it return unchanged, so
    // "ext-wv-42" gives "42" and "42" stays "42".
    return audioId.removePrefix(AUDIO_ID_PREFIX)
}

/**
 * Check whether an audio ID has been generated from a WebView.
 */
fun String?.isWebViewAudioId(): Boolean {
    // Matching ignores case, unlike the exact removal in audioIdToExternal, so "EXT-WV-42" counts
    // as a WebView ID yet keeps its prefix there. Null returns false.
    return this != null && startsWith(AUDIO_ID_PREFIX, ignoreCase = true)
}
