/*
 * Tests AudioPlayerView, inflated from the compose audio player layout into a ComponentActivity on
 * a 411 by 891 dp screen. Each test gets a fresh AudioHost and a new AudioPlayerViewModel.
 * Playback is driven through PlayerStateHolder and Episode, and the view is read back by its ids:
 * the mini bar's title and control button, and the maxi player's queue list and empty view. Every
 * wait goes through host.idleUntil, because the state the view follows arrives after work on other
 * threads.
 */
package se.synenia.media.reader.audio

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import se.synenia.media.reader.StandInBackend
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import se.synenia.media.reader.R
import se.synenia.media.reader.databinding.ActivityComposeAudioPlayerBinding
import unnamed.PlaybackState
import se.synenia.media.reader.BareApplication

/** The mini player bar and the maxi player with its queue, set up on a screen as the app's screens do. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class, qualifiers = "w411dp-h891dp", shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class])
class AudioPlayerViewTest {
    @get:Rule
    val backend = StandInBackend()
    private lateinit var host: AudioHost
    private lateinit var screen: ActivityController<ComponentActivity>
    private lateinit var player: AudioPlayerView
    /**
     * Looked up on each access, so they always reflect the current view tree.
     */
    private val mini: View get() = player.findViewById(R.id.player_mini)
    private val maxi: View get() = player.findViewById(R.id.player_maxi)

    @Before
    fun setUp() {
        host = AudioHost()
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = screen.get()
        player = ActivityComposeAudioPlayerBinding.inflate(activity.layoutInflater).also { activity.setContentView(it.root) }.audioPlayer
        // The view gets this test's activity and a new view model, so no view state carries over
        // between tests.
        player.setupAudioPlayer(activity, AudioPlayerViewModel())
    }

    /**
     * The screen ends with the test, so its player no longer follows the next test's audio; what
     * its end posts to the main thread runs before the next test clears the main looper.
     */
    @After
    fun close() {
        screen.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theMiniPlayerShowsThePlayingArticleAndPausesIt() {
        val issue = host.issue(3, "wm-2024-06-08")
        PlayerStateHolder.startOrResume(issue, issue.getArticleInfo(601)!!)
        // Waits for the view to catch up: the player shown and its control button activated.
        host.idleUntil { player.isVisible && mini.findViewById<View>(R.id.control_button).isActivated }
        assertEquals("The lighthouse keeper", mini.findViewById<TextView>(R.id.audio_player_title).text.toString())

        // The same button is clicked again, and the test passes once PlayerStateHolder reports
        // Paused.
        mini.findViewById<View>(R.id.control_button).performClick()
        host.idleUntil { PlayerStateHolder.state().status.state == PlaybackState.Paused }
    }

    @Test
    fun theMaxiPlayerListsTheQueuePlaysARowAndClearsTheQueue() {
        Episode.BRIDGE.queue()
        Episode.BUDGET.queue()
        // Clicking the mini bar's background opens the maxi player, which should list the two
        // queued episodes.
        mini.findViewById<View>(R.id.audio_player_background).performClick()
        val list = maxi.findViewById<RecyclerView>(R.id.audio_queue_list)
        host.idleUntil { maxi.isVisible && list.childCount == 2 }

        // Row 1 is BUDGET, queued second; playing it removes it from the queue and leaves the
        // single BRIDGE row.
        list.getChildAt(1).performClick()
        host.idleUntil { Episode.BUDGET.isPlaying(host) && list.childCount == 1 }
        maxi.findViewById<View>(R.id.remove_all_button).performClick()
        host.idleUntil { list.childCount == 0 }
        // With the list empty, the empty view is shown.
        assertTrue(maxi.findViewById<View>(R.id.empty_view).isVisible)
    }
}
