package se.synenia.media.reader.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.ArticleReaderActivity
import se.synenia.media.reader.activity.ReaderHost
import se.synenia.media.reader.activity.RunningApp
import se.synenia.media.reader.model.DisplayMode
import se.synenia.media.reader.screens.voiceselect.VoiceSelectActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderSettingsDialogTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = RunningApp.startServer()
        @AfterClass @JvmStatic fun stopServer() = RunningApp.stopServer()
    }

    private lateinit var host: ReaderHost
    private lateinit var activity: ArticleReaderActivity
    private lateinit var dialog: View

    @Before
    fun setUp() {
        host = ReaderHost()
        activity = host.start(601)
        activity.findViewById<View>(R.id.font_settings).performClick()
        // Idling lets the dialog's fragment be added, so the lookup by tag finds it; the cast
        // fails if it is missing.
        host.idle()
        dialog = (activity.supportFragmentManager.findFragmentByTag(ReaderSettingsDialog.TAG) as ReaderSettingsDialog).requireView()
    }

    @After
    fun stop() = RunningApp.stop()

    /**
     * Each click moves the control by one step; times repeats it.
     */
    private fun click(id: Int, times: Int = 1) = repeat(times) { dialog.findViewById<View>(id).performClick() }

    @Test
    fun theTextFollowsTheSettingsAndTheVoiceCanBeChanged() {
        val headline = host.texts(host.page(activity).requireView()).first { it.text.toString() == "The lighthouse keeper" }
        // The size before any change, for the comparison below.
        val size = headline.textSize
        click(R.id.text_size_increase)
        click(R.id.display_mode_sepia_button)
        // Idle so the page is restyled before it is measured.
        host.idle()

        assertTrue(headline.textSize > size)
        assertEquals(DisplayMode.SEPIA.getColor(DisplayMode.ColorType.foregroundColor, activity), headline.currentTextColor)

        val voice = dialog.findViewById<Button>(R.id.tts_voice_button)
        assertEquals("en-gb-x", voice.text)
        voice.performClick()
        host.idle()
        // Tapping the voice button shows a dialog under the tag TtsModalDialog.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("TtsModalDialog"))

        // The flavour offers the voice page.
        val changeVoice = dialog.findViewById<View>(R.id.change_voice_button)
        assertEquals(View.VISIBLE, changeVoice.visibility)
        changeVoice.performClick()
        // nextStartedActivity takes the intent the tap started, which names the voice page.
        assertEquals(VoiceSelectActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun settingsAreSavedAndReadBack() {
        click(R.id.text_size_increase, 2)
        click(R.id.line_height_increase, 3)
        click(R.id.line_width_increase, 5)
        click(R.id.display_mode_inverted_button)
        // One tap of the switch turns TTS off, as asserted below.
        click(R.id.tts_switch)
        (dialog.findViewById<View>(R.id.font_buttons_container) as ViewGroup).getChildAt(1)
            .findViewById<View>(R.id.font_select_button).performClick()
        host.idle()

        val values = ReaderSettingsDialog.getValues(activity)
        assertEquals(1.27f, values.textSizeFactor)
        // A tolerance of 0.001 allows for float rounding.
        assertEquals(1.3f, values.lineSpacing, 0.001f)
        // 80 % widened by five steps of 5 stops at the whole width.
        assertEquals(1f, values.lineWidth)
        assertEquals(DisplayMode.INVERTED, values.displayMode)
        assertFalse(values.isTtsEnabled)
        assertEquals(ResourcesCompat.getFont(activity, R.font.font_serif), values.typeface)
        // The indicator shows the clamped width as a percentage.
        assertEquals("100%", dialog.findViewById<TextView>(R.id.line_width_indicator).text)
    }
}
