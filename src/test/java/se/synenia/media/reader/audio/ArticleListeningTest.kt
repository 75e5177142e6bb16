package se.synenia.media.reader.audio

import android.net.Uri
import android.os.Looper
import org.junit.Before
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import se.synenia.media.reader.StandInBackend
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import se.synenia.tts.TtsService
import unnamed.PlaybackState
import unnamed.PrenlyAudioItem
import unnamed.TtsManager
import java.time.Duration
import se.synenia.media.reader.BareApplication

/** Listening to an article: its audio from the API, or its text read aloud. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class, shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class])
class ArticleListeningTest {
    @get:Rule
    val backend = StandInBackend()
    private lateinit var host: AudioHost
    /**
     * Lazy, so it is fetched only after setUp has built this test's host.
     */
    private val issue by lazy { host.issue(3, "wm-2024-06-08") }

    @Before
    fun setUp() {
        host = AudioHost()
    }

    private fun playArticle() {
        PlayerStateHolder.startOrResume(issue, issue.getArticleInfo(601)!!)
        // Returns once PlayerStateHolder reports Playing, which follows the API call made on
        // another thread.
        host.idleUntil { PlayerStateHolder.state().status.state == PlaybackState.Playing }
    }

    @Test
    fun articleAudioFromTheApiPlays() {
        playArticle()
        val player = shadowOf(host.players.single())
        assertEquals(DataSource.toDataSource(host.app, Uri.parse("https://media.reader.example/audio/article-601.mp3")), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        val item = PlayerStateHolder.state().currentItem as PrenlyAudioItem
        assertEquals(601L, item.articleId)
        // 1 800 000 ms is 30 minutes, so the duration comes from the item's details, not from the
        // 600 000 ms clip that AudioHost gives every player.
        assertEquals(1_800_000L, item.duration)
    }

    @Test
    fun thePausedArticleResumesWhereItWas() {
        playArticle()
        // Three seconds of main-looper time move the shadow player to 3000 ms, the position the
        // resume must keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        PlayerStateHolder.pause()
        host.idleUntil { PlayerStateHolder.state().status.state == PlaybackState.Paused }
        PlayerStateHolder.startOrResume(issue, issue.getArticleInfo(601)!!)
        host.idleUntil { PlayerStateHolder.state().status.state == PlaybackState.Playing }
        // Still one player: resuming the same article reuses it and creates no other.
        assertEquals(1, host.players.size)
        assertEquals(3000, host.players.single().currentPosition)
    }

    @Test
    fun textIsReadAloudWithTheStoredVoice() {
        // The sv-se-x voice that AudioHost added is the one TtsManager reports.
        assertEquals("sv-se-x", TtsManager.getInstance().voiceUpdates.blockingFirst().voice?.name)
        TtsService.speak("The new bridge opened on Thursday.")
        assertEquals("The new bridge opened on Thursday.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
