/*
 * Hosts VoiceSelectFragment in a bare FrameLayout built in code, with the id the fragment is added
 * to.
 */
package se.synenia.media.reader.screens.voiceselect

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import se.synenia.media.reader.R

/** Hosts the voice list, opened from the reader settings. */
class VoiceSelectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.fragment_container })
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would put a second copy on top.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, VoiceSelectFragment()).commit()
        }
    }
}
