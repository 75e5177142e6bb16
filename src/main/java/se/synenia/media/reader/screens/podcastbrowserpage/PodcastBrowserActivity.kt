/*
 * Hosts the podcast browser Compose screen inside an activity layout that also holds the audio
 * player view. onCreate inflates the binding and sets the Compose content, which gets
 * PodcastBrowserViewModel from Koin and animates the player in or out as the state's
 * showMediaPlayer changes. It then wires the player to the injected AudioPlayerViewModel and to
 * back handling, and only after that calls setContentView. The companion builds the intent that
 * opens this screen.
 */
package se.synenia.media.reader.screens.podcastbrowserpage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.koin.android.ext.android.inject
import org.koin.androidx.compose.koinViewModel
import se.synenia.media.reader.activity.BaseFragmentActivity
import se.synenia.media.reader.audio.AudioPlayerViewModel
import se.synenia.media.reader.audio.setupAudioPlayer
import se.synenia.media.reader.audio.setupBackPressHandling
import se.synenia.media.reader.databinding.ActivityComposeAudioPlayerBinding
import se.synenia.media.reader.screens.podcastbrowserpage.view.PodcastBrowserScreen
import se.synenia.media.reader.ui.util.setContentWithKoin
import se.synenia.media.reader.utils.updateStatusBarColor

/** The podcast browser as a screen of its own (when the start page has no podcasts tab), with the audio player. */
class PodcastBrowserActivity : BaseFragmentActivity() {
    /**
     * Resolved lazily from Koin the first time it is read, which is in setupAudioPlayer.
     */
    private val audioPlayerViewModel: AudioPlayerViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.updateStatusBarColor(this)
        val binding = ActivityComposeAudioPlayerBinding.inflate(layoutInflater)
        binding.composeView.setContentWithKoin {
            val viewModel = koinViewModel<PodcastBrowserViewModel>()
            val state by viewModel.state.collectAsState()
            // Keyed on showMediaPlayer, so the effect runs once on first composition and again
            // only when the flag changes.
            LaunchedEffect(state.showMediaPlayer) {
                if (state.showMediaPlayer) binding.audioPlayer.animateAppear() else binding.audioPlayer.animateHide()
            }
            // The back button is shown here; the fragment calls the screen with its defaults.
            PodcastBrowserScreen(viewModel, showBackButton = true)
        }
        binding.audioPlayer.setupAudioPlayer(this, audioPlayerViewModel)
        // Runs after setupAudioPlayer, on the same player view.
        binding.audioPlayer.setupBackPressHandling(this)
        setContentView(binding.root)
    }

    companion object {
        fun podcastBrowserIntent(context: Context) = Intent(context, PodcastBrowserActivity::class.java)
    }
}
