/*
 * Builds its small layout in code: one text and one button, both worded by whether the speech
 * service has a current voice. The button opens the system's text-to-speech settings when a voice
 * exists, or the install-voice action when none does. It closes the dialog either way.
 */
package se.synenia.media.reader.dialog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import se.synenia.media.reader.R
import se.synenia.media.reader.base.ui.dialog.ModalDialog
import se.synenia.tts.TtsService

/**
 * Sends the user to the system's text-to-speech settings to pick a voice, or to install one when the
 * device has none.
 */
class TtsModalDialog : ModalDialog() {
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val context = inflater.context
        // Checked once when the view is made; a voice installed while the dialog is open does not
        // change the wording.
        val hasVoice = TtsService.getCurrentVoice() != null
        // Converts 24 dp to pixels: at density 1.5 that is 36 px, and toInt drops any fraction.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(if (hasVoice) R.string.choose_which_voice_to_use_for_speech_synthesis else R.string.tts_missing)
            })
            addView(Button(context).apply {
                setText(if (hasVoice) R.string.tts_open_settings else R.string.tts_install_voice)
                setOnClickListener {
                    try {
                        startActivity(Intent(if (hasVoice) ACTION_TTS_SETTINGS else TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
                    } catch (e: ActivityNotFoundException) {
                        // A device without text-to-speech settings offers nothing to open.
                    }
                    // Reached after a successful start and after a caught failure alike.
                    dismiss()
                }
            })
        }
    }

    override fun getDialogTag(): String = TAG

    private companion object {
        const val TAG = "TtsModalDialog"
        const val ACTION_TTS_SETTINGS = "com.android.settings.TTS_SETTINGS"
    }
}
