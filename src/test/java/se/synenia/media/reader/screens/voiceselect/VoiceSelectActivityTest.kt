/*
 * Adds two voices to the shadow text-to-speech engine, creates a TtsManager and completes its
 * engine's initialisation by hand. It then opens VoiceSelectActivity and clicks the voice row that
 * is not checked. The test passes once the TtsManager's voice updates name that row's voice.
 */
package se.synenia.media.reader.screens.voiceselect

import se.synenia.media.reader.BareApplication
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import se.synenia.media.reader.R
import se.synenia.media.reader.screens.waitFor
import unnamed.TtsManager

/** The voice list the reader settings open, over the platform's text-to-speech voices. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class VoiceSelectActivityTest {
    @Test
    fun choosesTheVoiceToReadAloudWith() {
        for (voice in listOf("sv-se-x-one", "sv-se-x-two")) {
            ShadowTextToSpeech.addVoice(Voice(voice, Locale("sv", "SE"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        }
        val tts = TtsManager(RuntimeEnvironment.getApplication(), "default")
        // The init listener is fired by hand with SUCCESS on the engine created last, which is the
        // one the manager just made.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The theme is set on the built activity before setup, so onCreate inflates the list under
        // it.
        val activity = Robolectric.buildActivity(VoiceSelectActivity::class.java).apply { get().setTheme(R.style.Theme_PrenlyReader) }.setup().get()

        val list = activity.findViewById<RecyclerView>(R.id.voice_list)
        // There are three rows for two voices; the voices are in rows 1 and 2, and row 0 is
        // skipped below.
        waitFor { list.adapter?.itemCount == 3 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // Picks the voice row whose radio button is unchecked; first throws if both voice rows are
        // checked.
        val other = (1..2).map { list.getChildAt(it).findViewById<RadioButton>(R.id.item_radio_button) }.first { !it.isChecked }
        other.performClick()

        // The radio button's text is the voice name. Each poll reads the latest voice update with
        // blockingFirst and compares its voice name with that text.
        waitFor { tts.voiceUpdates.blockingFirst().voice?.name == other.text.toString() }
    }
}
