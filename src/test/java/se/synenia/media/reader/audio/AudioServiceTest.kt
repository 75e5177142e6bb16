/*
 * Tests AudioService as the background player. It covers the foreground notification, media
 * buttons sent through the service's session controller, moving to the next queued item when one
 * ends, and keeping the queue when the service is destroyed and started again. AudioHost builds
 * and binds the service for each test. Its serviceController lets a test destroy the service, and
 * startService binds a new one and reconnects PlayerStateHolder.
 */
package se.synenia.media.reader.audio

import android.app.Notification
import android.os.Looper
import android.view.KeyEvent
import org.junit.Before
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import se.synenia.media.reader.StandInBackend
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.synenia.media.reader.base.service.MediaButtonAnnouncer
import unnamed.PlaybackState
import java.time.Duration
import se.synenia.media.reader.BareApplication

/** Playback in the background: AudioService's notification, the media buttons, the queue kept across restarts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class, shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class])
class AudioServiceTest {
    @get:Rule
    val backend = StandInBackend()
    private lateinit var host: AudioHost

    @Before
    fun setUp() {
        host = AudioHost()
    }

    private fun pressPlayPause() {
        val controller = host.service.session.controller
        // A press is sent as a down event and an up event; a second of main-looper time then lets
        // the service handle it.
        controller.dispatchMediaButtonEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        controller.dispatchMediaButtonEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun playbackMovesTheServiceToTheForegroundWithItsNotification() {
        Episode.BRIDGE.play()
        host.idleUntil { Episode.BRIDGE.isPlaying(host) }
        // Started intents are taken from the shadow application until the one with the
        // START_FOREGROUND action, which the test then hands to onStartCommand itself.
        val start = generateSequence { shadowOf(host.app).nextStartedService }.first { it.action == "intent.action.START_FOREGROUND" }
        host.service.onStartCommand(start, 0, 1)
        val notification = shadowOf(host.service).lastForegroundNotification
        assertEquals(Episode.BRIDGE.title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun aMediaButtonPausesPlaybackAndIsAnnouncedWhenNothingPlays() {
        // Subscribes before the press so that the announcement is recorded.
        val announcements = MediaButtonAnnouncer.eventsStream.test()
        pressPlayPause()
        // With nothing playing, the press is announced once.
        announcements.assertValueCount(1)

        Episode.BRIDGE.play()
        host.idleUntil { Episode.BRIDGE.isPlaying(host) }
        pressPlayPause()
        host.idleUntil { PlayerStateHolder.state().status.state == PlaybackState.Paused }
        // Still one: while BRIDGE plays, the press pauses it and adds no announcement.
        announcements.assertValueCount(1)
    }

    @Test
    fun theNextQueuedItemPlaysWhenOneEnds() {
        Episode.BUDGET.queue()
        Episode.BRIDGE.play()
        host.idleUntil { Episode.BRIDGE.isPlaying(host) }
        // Ten minutes is the whole clip AudioHost gives every source, so BRIDGE reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        host.idleUntil { Episode.BUDGET.isPlaying(host) && PlayerStateHolder.state().queue.isEmpty() }
    }

    @Test
    fun theQueueSurvivesAServiceRestart() {
        Episode.BRIDGE.queue()
        Episode.BUDGET.queue()
        host.idleUntil { PlayerStateHolder.state().queue.size == 2 }
        // The service is destroyed and a new one is bound, so the queue must come back through the
        // new connection.
        host.serviceController.destroy()
        host.startService()
        assertEquals(listOf(Episode.BRIDGE.title, Episode.BUDGET.title), PlayerStateHolder.state().queue.map { it.item.title })
        // The new service's own audioQueue is checked as well, so the queue is restored into it
        // and is not only kept by the holder.
        assertEquals(listOf(Episode.BRIDGE.title, Episode.BUDGET.title), host.service.audioQueue.queue.map { it.item.title })
    }
}
