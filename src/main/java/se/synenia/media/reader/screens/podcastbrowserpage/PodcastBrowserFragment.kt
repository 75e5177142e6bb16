package se.synenia.media.reader.screens.podcastbrowserpage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import se.synenia.media.reader.screens.podcastbrowserpage.view.PodcastBrowserScreen
import se.synenia.media.reader.ui.util.setContentWithKoin

/** The podcast browser as the start page's podcasts tab (the start page holds the audio player). */
class PodcastBrowserFragment : Fragment() {
    /**
     * Passes no back button flag and drives no player, since the start page holds the player.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContentWithKoin { PodcastBrowserScreen() } }
}
