/*
 * Opens PodcastDetailsActivity for a channel slug and checks its paging, playback, queueing and
 * navigation through the Compose helpers of PodcastTesting. The Config uses a 1600dp-high screen
 * and the bridged media session, controller and transport-control shadows, so the play and queue
 * clicks reach the player in the AudioHost that startPodcasts returns. Screen state is awaited
 * with idleUntil and player state with audio.idleUntil. The last test takes the intent the details
 * screen starts and launches PodcastEpisodeActivity with it.
 */
package se.synenia.media.reader.podcasts

import se.synenia.media.reader.BareApplication
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.audio.AudioHost
import se.synenia.media.reader.audio.BridgedMediaController
import se.synenia.media.reader.audio.BridgedMediaSession
import se.synenia.media.reader.audio.BridgedTransportControls
import se.synenia.media.reader.audio.PlayerStateHolder
import se.synenia.media.reader.audio.state
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsActivity
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsViewModel
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeActivity
import se.synenia.prenly.domain.model.PodcastEpisode
import unnamed.PlaybackState

/** A podcast channel as the browser and deep links open it: its pages of episodes, playing, queueing, opening one. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = BareApplication::class,
    qualifiers = "w411dp-h1600dp",
    shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class],
)
class PodcastDetailsTest {
    @get:Rule
    val backend = StandInBackend()

    private lateinit var audio: AudioHost

    @Before
    fun setUp() {
        // Keeps the AudioHost, so the tests can wait on the player it hosts.
        audio = startPodcasts()
    }

    private fun onChannel(slug: String, test: (PodcastDetailsActivity) -> Unit) = ActivityScenario.launch<PodcastDetailsActivity>(
        PodcastDetailsActivity.podcastDetailsIntent(RuntimeEnvironment.getApplication(), slug)
    ).use { it.onActivity(test) }

    @Test
    fun episodesComeTwentyAtATimeUntilThereAreNoMore() {
        onChannel("long-reads") { activity ->
            val viewModel = activity.viewModel<PodcastDetailsViewModel>()
            // Both conditions are awaited: the first page holds 20 episodes, and the channel's
            // description text has been rendered.
            idleUntil { viewModel.state.value.episodes.size == 20 && activity.shows("The magazine's features, read aloud.") }
            assertTrue(viewModel.state.value.hasMoreEpisodes)

            // Load more sits at the end of the lazy list, so the list is scrolled there before the
            // button can be found.
            activity.scrollToEnd()
            idleUntil { activity.shows("Load more") }
            activity.click("Load more")
            // The second page adds only 2 episodes (20 + 2 = 22), which ends the list and clears
            // hasMoreEpisodes.
            idleUntil { viewModel.state.value.episodes.size == 22 }
            assertEquals("feature-01", viewModel.state.value.episodes.last().slug)
            assertFalse(viewModel.state.value.hasMoreEpisodes)
            idleUntil { !activity.shows("Load more") }
        }
    }

    @Test
    fun theLatestEpisodePlaysAndPausesAndAnotherIsQueued() {
        onChannel("morning-briefing") { activity ->
            idleUntil { activity.shows("Council budget") }
            // Latest episode toggles: the first click plays the newest episode, 2024-06-14, and
            // the second click pauses it.
            activity.click("Latest episode")
            audio.idleUntil { PlayerStateHolder.state().status.state == PlaybackState.Playing }
            assertEquals("2024-06-14", PlayerStateHolder.state().currentItem!!.id)
            idleUntil { activity.viewModel<PodcastDetailsViewModel>().state.value.isLatestEpisodePlaying }

            activity.click("Latest episode")
            audio.idleUntil { PlayerStateHolder.state().status.state == PlaybackState.Paused }
            // Index 1 picks the second clickable Add to queue control, which the next line expects
            // to belong to episode 2024-06-13.
            activity.click("Add to queue", 1)
            audio.idleUntil { PlayerStateHolder.isAudioInTheQueue("2024-06-13") }
            // The row's inPlaylist flag follows the player's queue, so it is checked only after
            // the queue holds the episode.
            idleUntil { activity.viewModel<PodcastDetailsViewModel>().state.value.episodes[1].inPlaylist }
        }
    }

    @Test
    fun anEpisodeOpensOnItsOwnScreen() {
        // lateinit lets the intent leave the onActivity block, so the episode screen is launched
        // after the details scenario has closed.
        lateinit var intent: Intent
        onChannel("morning-briefing") { activity ->
            idleUntil { activity.shows("Council budget") }
            activity.click("Council budget")
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            intent = shadowOf(activity).nextStartedActivity
        }
        assertEquals(PodcastEpisodeActivity::class.java.name, intent.component!!.className)
        // The extra carries the whole PodcastEpisode parcelable, and its guid identifies the
        // clicked episode.
        assertEquals("mb-0613", intent.getParcelableExtra<PodcastEpisode>(PodcastEpisodeActivity.ARG_PODCAST_EPISODE)!!.guid)

        ActivityScenario.launch<PodcastEpisodeActivity>(intent).use {
            it.onActivity { activity ->
                idleUntil { activity.shows("What the budget means for schools.") }
                assertTrue(activity.shows("Council budget"))
            }
        }
    }
}
