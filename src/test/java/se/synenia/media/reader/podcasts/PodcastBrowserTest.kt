/*
 * Launches PodcastBrowserActivity under Robolectric with the podcast Koin definitions loaded, and
 * drives it through its Compose semantics with the helpers from PodcastTesting. Each step waits
 * with idleUntil, because the screen's requests finish on other threads while the main looper must
 * be run by hand. One test checks the listed channels and the arguments sent when a channel is
 * opened. The other closes the backend's server and checks that a refresh reports an error yet
 * keeps the channels it already had.
 */
package se.synenia.media.reader.podcasts

import se.synenia.media.reader.BareApplication
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserAction
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserActivity
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserViewModel
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsActivity
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsArgs

/** The podcast browser as StartPageActivity opens it: its channels, refresh, and opening a channel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class PodcastBrowserTest {
    @get:Rule
    val backend = StandInBackend()

    @Before
    fun setUp() {
        // startPodcasts loads the screens' Koin definitions before any activity asks for its view
        // model; the AudioHost it returns is not needed here.
        startPodcasts()
    }

    /**
     * Launches a fresh activity on each call and closes the scenario after the block, so each test
     * body runs inside onActivity.
     */
    private fun onScreen(test: (PodcastBrowserActivity) -> Unit) = ActivityScenario.launch<PodcastBrowserActivity>(
        PodcastBrowserActivity.podcastBrowserIntent(RuntimeEnvironment.getApplication())
    ).use { it.onActivity(test) }

    @Test
    fun channelsAreListedAndAChannelOpensWithWhatTheBrowserKnows() {
        onScreen { activity ->
            idleUntil { activity.shows("Long Reads") }
            assertEquals(listOf("morning-briefing", "long-reads"), activity.viewModel<PodcastBrowserViewModel>().state.value.podcastChannels.map { it.slug })

            activity.click("Long Reads")
            // peekNextStartedActivity leaves the intent queued, so nextStartedActivity can take it
            // on the next line.
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(PodcastDetailsActivity::class.java.name, started.component!!.className)
            val args = started.getParcelableExtra<PodcastDetailsArgs>(PodcastDetailsActivity.ARG_PODCAST)!!
            assertEquals(PodcastDetailsArgs("long-reads", "Long Reads", "Weekend Magazine", "The magazine's features, read aloud.",
                "https://media.reader.example/podcasts/long-reads.jpg", true), args)
        }
    }

    @Test
    fun refreshAsksTheServerAgainAndTellsWhenItCannotAnswer() {
        onScreen { activity ->
            idleUntil { activity.shows("Long Reads") }
            // Closing the server only after the first load makes the refresh fail, while the
            // channels loaded before it stay in state.
            backend.server.close()

            activity.viewModel<PodcastBrowserViewModel>().onAction(PodcastBrowserAction.Refresh)
            idleUntil { "An error occurred" in activity.window.decorView.texts() }
            // Both channels from the first load remain: a failed refresh leaves the list as it
            // was.
            assertEquals(2, activity.viewModel<PodcastBrowserViewModel>().state.value.podcastChannels.size)
        }
    }
}
