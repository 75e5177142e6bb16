/*
 * Shows an articles start-page part for titles 1 and 2 in StartPageHost, with a logged-in user and
 * the podcast audio host running, then uses the rows' queue, play and open controls. Audio effects
 * are checked through PlayerStateHolder, idling the audio host until its state matches. Opening an
 * article is observed as an OpenIssueEvent delivered to a subscriber registered on the app's
 * EventBus. The media session, controller and transport controls are replaced by the Bridged
 * shadows named in the config.
 */
package se.synenia.media.reader.widget.startpage

import se.synenia.media.reader.BareApplication
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.synenia.media.reader.R
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.audio.AudioHost
import se.synenia.media.reader.audio.BridgedMediaController
import se.synenia.media.reader.audio.BridgedMediaSession
import se.synenia.media.reader.audio.BridgedTransportControls
import se.synenia.media.reader.audio.PlayerStateHolder
import se.synenia.media.reader.audio.state
import se.synenia.media.reader.event.OpenIssueEvent
import se.synenia.media.reader.podcasts.idleUntil
import se.synenia.media.reader.podcasts.startPodcasts
import se.synenia.media.reader.podcasts.texts
import se.synenia.media.reader.thread.EventBus
import se.synenia.prenly.domain.model.startpage.ArticlesParams
import se.synenia.prenly.domain.model.startpage.StartPagePartArticles
import unnamed.PrenlyAudioItem

/** The start page's articles component over the stand-in's start-page articles (a subscriber's). */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = BareApplication::class,
    shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class],
)
class ArticlesStartPageComponentTest {
    @get:Rule
    val backend = StandInBackend()
    private lateinit var audio: AudioHost
    private lateinit var host: StartPageHost

    /**
     * Collects each OpenIssueEvent delivered to it, in delivery order.
     */
    class Opened {
        val events = mutableListOf<OpenIssueEvent>()
        fun onEventMainThread(event: OpenIssueEvent) {
            events += event
        }
    }

    @Before
    fun setUp() {
        // The audio host is started before login and before the page exists, so the rows' audio
        // controls have a player to act on.
        audio = startPodcasts()
        backend.login("anna@example.com", "reader123")
        host = Robolectric.buildActivity(StartPageHost::class.java).setup().get()
        host.show(StartPagePartArticles(10, ArticlesParams(listOf(1, 2))))
        // Waits until a known headline is shown, meaning the rows are bound before any test clicks
        // them.
        idleUntil { "Summer festival line-up announced" in host.startPage.texts() }
    }

    /**
     * Maps queue entries to their article ids; it throws if an entry's item is not a
     * PrenlyAudioItem.
     */
    private fun articles(items: List<unnamed.QueueEntry>) = items.map { (it.item as PrenlyAudioItem).articleId }

    @Test
    fun anArticleIsQueuedThenPlayed() {
        // Queueing row 0 puts article 101 into the audio queue; playing the same row afterwards
        // makes it the current item.
        host.row(0).findViewById<View>(R.id.queue_button).performClick()
        audio.idleUntil { PlayerStateHolder.isArticleInAudioQueue(101, "mp-2024-06-14") }

        host.row(0).findViewById<View>(R.id.play_button).performClick()
        audio.idleUntil { (PlayerStateHolder.state().currentItem as? PrenlyAudioItem)?.articleId == 101L }
    }

    @Test
    fun allArticlesAreQueuedAndOneOpensInTheReader() {
        // Queue all makes the first of the three articles (101) current and leaves the other two,
        // 102 then 103, in the queue, so the queue size is 2.
        host.findViewById<View>(R.id.queue_all_button).performClick()
        audio.idleUntil { PlayerStateHolder.state().queue.size == 2 }
        assertEquals(101L, (PlayerStateHolder.state().currentItem as PrenlyAudioItem).articleId)
        assertEquals(listOf(102L, 103L), articles(PlayerStateHolder.state().queue))

        val opened = Opened().also { EventBus.getDefault().register(it) }
        // Row 2 is article 103; clicking it sends one open event naming that article and the issue
        // it belongs to.
        host.row(2).performClick()
        idleUntil { opened.events.isNotEmpty() }
        assertEquals(103, opened.events.single().articleId)
        assertEquals("mp-2024-06-14", opened.events.single().mIssue.id)
    }
}
