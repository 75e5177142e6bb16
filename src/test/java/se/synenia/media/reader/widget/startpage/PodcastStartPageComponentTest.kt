/*
 * Shows podcast start-page parts in StartPageHost with the podcast audio host running and checks
 * what each row's controls do, with the media classes replaced by the Bridged shadows. The first
 * test uses a latest-episodes part with a header: it plays the first episode, queues the second
 * and opens the third, which starts two activities. The second test sets the app's authority from
 * the repository's auth module and shows a part whose episode audio is denied. Pressing play on
 * that episode brings up the login dialog.
 */
package se.synenia.media.reader.widget.startpage

import se.synenia.media.reader.BareApplication
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.synenia.media.reader.R
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.access.startApp
import se.synenia.media.reader.audio.AudioHost
import se.synenia.media.reader.audio.BridgedMediaController
import se.synenia.media.reader.audio.BridgedMediaSession
import se.synenia.media.reader.audio.BridgedTransportControls
import se.synenia.media.reader.audio.PlayerStateHolder
import se.synenia.media.reader.audio.state
import se.synenia.media.reader.dialog.LoginModalDialog
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.podcasts.idleUntil
import se.synenia.media.reader.podcasts.startPodcasts
import se.synenia.media.reader.podcasts.texts
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsActivity
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeActivity
import se.synenia.prenly.domain.model.startpage.PodcastStartPageComponentParams
import se.synenia.prenly.domain.model.startpage.StartPagePartPodcast
import unnamed.PlaybackState

/** The start page's podcast component over the stand-in's start-page podcast components. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = BareApplication::class,
    shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class],
)
class PodcastStartPageComponentTest {
    @get:Rule
    val backend = StandInBackend()
    private lateinit var audio: AudioHost
    private lateinit var host: StartPageHost

    @Before
    fun setUp() {
        audio = startPodcasts()
        host = Robolectric.buildActivity(StartPageHost::class.java).setup().get()
    }

    /**
     * Finds a child view of the row by id.
     */
    private fun View.button(id: Int) = findViewById<View>(id)

    @Test
    fun latestEpisodesArePlayedQueuedOpenedAndTheBrowserIsOffered() {
        host.show(StartPagePartPodcast(20, PodcastStartPageComponentParams(header = "Listen")))
        // Beyond the first episode's title, the count check waits for more than six texts to be
        // shown.
        idleUntil { "Harbour bridge opens" in host.startPage.texts() && host.startPage.texts().size > 6 }
        // The header is compared upper-cased, so the check holds whatever case it is displayed in.
        assertTrue("LISTEN" in host.startPage.texts().map { it.uppercase() })

        host.row(0).button(R.id.play_button).performClick()
        // Playing row 0 brings the player to Playing with that episode current; the button's
        // content description then turns into the pause string.
        audio.idleUntil { PlayerStateHolder.state().status.state == PlaybackState.Playing }
        assertEquals("2024-06-14", PlayerStateHolder.state().currentItem!!.id)
        idleUntil { host.row(0).button(R.id.play_button).contentDescription == host.getString(R.string.pause) }

        host.row(1).button(R.id.queue_button).performClick()
        // Queueing row 1 puts its episode into the audio queue without changing what is playing.
        audio.idleUntil { PlayerStateHolder.isAudioInTheQueue("2024-06-13") }

        host.row(2).performClick()
        idleUntil { shadowOf(host).peekNextStartedActivity() != null }
        // A row click starts two activities; both are read off and compared as a set, so their
        // start order does not matter.
        val opened = List(2) { shadowOf(host).nextStartedActivity.component!!.className }.toSet()
        assertEquals(setOf(PodcastDetailsActivity::class.java.name, PodcastEpisodeActivity::class.java.name), opened)

    }

    @Test
    fun aPremiumEpisodeWhoseAudioIsDeniedAsksForLogin() {
        backend.startApp()
        // The authority is taken from the repository's auth module, which is what makes the denied
        // episode lead to the login dialog.
        AuthorityFactory.updateAuthorityFromConfig(backend.repository.getAuthModule())
        host.show(StartPagePartPodcast(21))
        idleUntil { "The lighthouse keeper" in host.startPage.texts() }

        host.row(0).button(R.id.play_button).performClick()
        idleUntil { host.supportFragmentManager.findFragmentByTag(LoginModalDialog.getStaticDialogTag()) != null }
    }
}
