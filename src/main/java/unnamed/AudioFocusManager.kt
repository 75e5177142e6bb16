/*
 * Requests and releases audio focus for spoken media through AudioManagerCompat, with one request
 * object kept for both calls. Losing focus, permanently or for a while, pauses the media session
 * through its transport controls. Other focus changes are ignored.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

/** Takes audio focus for playback and pauses the session when another app takes it. */
class AudioFocusManager(context: Context, private val controller: MediaControllerCompat) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val request = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributesCompat.Builder()
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener { change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                controller.transportControls.pause()
            }
        }
        .build()

    /**
     * Returns AudioManager's result code, such as AUDIOFOCUS_REQUEST_GRANTED, for the caller to
     * check.
     */
    fun requestToStart(): Int = AudioManagerCompat.requestAudioFocus(audioManager, request)

    /**
     * Needs the same request object that was used to take focus, which is why the request is a
     * field.
     */
    fun abandon() {
        AudioManagerCompat.abandonAudioFocusRequest(audioManager, request)
    }
}
