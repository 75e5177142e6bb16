/*
 * Tests queue operations on PlayerStateHolder over a fresh AudioHost per test. It covers adding,
 * removing and clearing articles and podcast episodes, playing a batch, picking a queued item,
 * moving next and previous, and seeking. Queue changes reach the holder's state only after
 * background work, so each step waits with host.idleUntil before reading the queue again.
 */
package se.synenia.media.reader.audio

import android.os.Looper
import org.junit.Before
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import se.synenia.media.reader.StandInBackend
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.PlaybackState
import unnamed.PrenlyAudioItem
import java.time.Duration
import se.synenia.media.reader.BareApplication

/** The audio queue through PlayerStateHolder, as the article and podcast screens use it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class, shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class])
class AudioQueueTest {
    @get:Rule
    val backend = StandInBackend()
    private lateinit var host: AudioHost

    @Before
    fun setUp() {
        host = AudioHost()
    }

    /**
     * Read anew on each call, so a wait loop sees each change.
     */
    private fun queue() = PlayerStateHolder.state().queue

    @Test
    fun articlesAndEpisodesAreQueuedRemovedAndCleared() {
        val issue = host.issue(3, "wm-2024-06-08")
        PlayerStateHolder.addItemToQueue(issue, 601, "The lighthouse keeper")
        Episode.BRIDGE.queue()
        host.idleUntil { queue().size == 2 }
        // Articles are looked up by article id and issue id, and episodes by their Episode name.
        assertTrue(PlayerStateHolder.isArticleInAudioQueue(601, issue.id!!))
        assertTrue(PlayerStateHolder.isAudioInTheQueue(Episode.BRIDGE.name))

        PlayerStateHolder.removeItemFromQueueByArticleId(601, issue.id!!)
        host.idleUntil { queue().size == 1 }
        PlayerStateHolder.clearQueue()
        host.idleUntil { queue().isEmpty() }
    }

    @Test
    fun aListOfArticlesPlaysTheFirstAndQueuesTheRest() {
        val issue = host.issue(3, "wm-2024-06-08")
        // Each item gets its own title, "Article 601" and "Article 602"; the first plays and the
        // second becomes the only queued entry.
        PlayerStateHolder.playItemsBatch(listOf(601, 602).map { PlayerStateHolder.QueueItemData(issue, it, "Article $it") })
        host.idleUntil { PlayerStateHolder.state().status.state == PlaybackState.Playing }
        assertEquals(601L, (PlayerStateHolder.state().currentItem as PrenlyAudioItem).articleId)
        assertEquals(listOf(602L), queue().map { (it.item as PrenlyAudioItem).articleId })
    }

    @Test
    fun aQueuedItemIsPlayedOnRequestThenNextAndPreviousMoveThroughThem() {
        Episode.BRIDGE.queue()
        Episode.BUDGET.queue()
        host.idleUntil { queue().size == 2 }
        // Index 1 is BUDGET, queued second; it plays and leaves the queue, so only BRIDGE remains.
        PlayerStateHolder.playSelectedQueueItem(PlayerStateHolder.QueueItemId(queue()[1].id))
        host.idleUntil { Episode.BUDGET.isPlaying(host) }
        assertEquals(listOf(Episode.BRIDGE.title), queue().map { it.item.title })

        // Next takes BRIDGE from the queue and empties it; previous then returns to BUDGET, so the
        // item played before is kept for going back.
        PlayerStateHolder.nextItem()
        host.idleUntil { Episode.BRIDGE.isPlaying(host) }
        assertTrue(queue().isEmpty())
        PlayerStateHolder.previousItem()
        host.idleUntil { Episode.BUDGET.isPlaying(host) }
    }

    @Test
    fun skipsFifteenSecondsForwardAndBack() {
        Episode.BRIDGE.play()
        host.idleUntil { Episode.BRIDGE.isPlaying(host) }
        // Twenty seconds of main-looper time put the shadow player at 20 000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // Each pair is a skip and the position expected after it: 20 s plus 15 gives 35 s, then
        // back to 20 s and 5 s, and a last skip back from 5 s stops at 0 rather than going below.
        for ((delta, position) in listOf(15_000L to 35_000, -15_000L to 20_000, -15_000L to 5_000, -15_000L to 0)) {
            PlayerStateHolder.seekBy(delta)
            // The newest player created is the one playing BRIDGE here.
            host.idleUntil { host.players.last().currentPosition == position }
        }
    }
}
