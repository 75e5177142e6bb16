/*
 * Construction records the instance, creates the TtsService with this object as its adapter,
 * registers for voice changes and starts the service. Service callbacks push into three
 * BehaviorSubjects, which callers watch through read-only streams that give the latest value at
 * once. The service reads voice, rate and pitch back through the adapter methods.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import se.synenia.media.reader.utils.Preferences
import se.synenia.tts.AudioPlayer
import se.synenia.tts.TtsAdapter
import se.synenia.tts.TtsService
import se.synenia.tts.Voice
import timber.log.Timber

/**
 * Starts the app's TtsService with the stored voice and speech rate, and reports its state and
 * voices. The last one constructed is the instance.
 */
class TtsManager(private val context: Context, private val defaultVoice: String) : TtsAdapter {
    /**
     * Only the chosen voice is stored in this file; the speech rate comes from Preferences.
     */
    private val prefs = context.getSharedPreferences("tts", Context.MODE_PRIVATE)
    private val states = BehaviorSubject.createDefault(TtsState.INITIALIZING)
    private val voices = BehaviorSubject.createDefault(emptyList<Voice>())
    private val currentVoice = BehaviorSubject.createDefault(VoiceState(null))

    /**
     * hide() keeps callers from casting back to a Subject and pushing values.
     */
    @JvmField val stateStream: Observable<TtsState> = states.hide()
    @JvmField val voicesStream: Observable<List<Voice>> = voices.hide()
    @JvmField val voiceUpdates: Observable<VoiceState> = currentVoice.hide()

    /**
     * The fields above must be initialized before this block, since the service's listeners write
     * to the subjects.
     */
    init {
        instance = this
        val service = TtsService(context, AudioPlayer(context), this)
        service.addVoiceConfigurationListener(object : TtsService.VoiceConfigurationListener {
            // The qualified name is needed because the parameter currentVoice hides the field.
            override fun onCurrentVoiceChanged(currentVoice: Voice?) = this@TtsManager.currentVoice.onNext(VoiceState(currentVoice))
            override fun onVoicesChanged(voices: List<Voice>) = this@TtsManager.voices.onNext(voices)
        })
        service.start(object : TtsService.ServiceInitializedListener {
            override fun initializationFailed() = states.onNext(TtsState.FAILED)
            override fun initialized() = states.onNext(TtsState.READY)
        })
    }

    /** Shows the text instead, for as long as a long toast stays. */
    override fun onUnspokenUtterance(utterance: String): Long {
        // Posting to the main looper lets this work from any calling thread, because a Toast needs
        // a looper thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, utterance, Toast.LENGTH_LONG).show() }
        return UNSPOKEN_DISPLAY_MS
    }

    /**
     * getString yields defaultVoice when the key is absent, and the elvis also covers a null
     * result.
     */
    override fun getSelectedVoice(): String = prefs.getString(KEY_VOICE, defaultVoice) ?: defaultVoice

    override fun setSelectedVoice(voiceKey: String) {
        prefs.edit().putString(KEY_VOICE, voiceKey).apply()
    }

    override fun getSpeechRate(): Float = Preferences.getSpeechRate()

    override fun getSpeechPitch(): Float = 1f

    override fun debugLog(message: String) = Timber.d(message)

    companion object {
        private const val KEY_VOICE = "selected_voice"
        private const val UNSPOKEN_DISPLAY_MS = 3500L
        private lateinit var instance: TtsManager

        // This throws UninitializedPropertyAccessException until a TtsManager has been
        // constructed.
        @JvmStatic
        fun getInstance(): TtsManager = instance
    }
}
