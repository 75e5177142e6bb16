package se.synenia.media.reader.audio

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.media.MediaBrowserServiceCompat
import java.util.Locale
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import se.synenia.media.audio.service.AudioService
import se.synenia.media.reader.screens.waitFor
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Repository
import unnamed.ArticleAudioDetailsProvider
import unnamed.AudioQueueStorage
import unnamed.ExternalAudioDetailsProvider
import unnamed.MediaConnection
import unnamed.PlayerState
import unnamed.TtsManager

/**
 * The audio parts joined as the app joins them, over the backend stand-in (StandInBackend's Koin):
 * the audio definitions of the app's Koin module, the text-to-speech service that TtsManager
 * starts, and an AudioService bound for PlayerStateHolder's connection. Media players are given a
 * 10 minute clip for any source.
 */
class AudioHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val players = mutableListOf<MediaPlayer>()
    lateinit var serviceController: ServiceController<AudioService>
    val service: AudioService get() = serviceController.get()

    init {
        // Any source reports 600,000 ms (10 minutes) and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        // Every created player is recorded, so tests can count them and check their sources.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Loaded into the Koin that StandInBackend started.
        loadKoinModules(module {
            single<Context> { app }
            single<ArticleAudioDetailsProvider> { PrenlyArticleAudioDetailsProvider() }
            single<ExternalAudioDetailsProvider> { DefaultExternalAudioDetailsProvider(get()) }
            single<AudioQueueStorage> { SharedPreferenceAudioQueueStorage(get()) }
        })
        ShadowTextToSpeech.addVoice(Voice("sv-se-x", Locale("sv", "SE"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        TtsManager(app, "default")
        // The TextToSpeech that TtsManager starts is never initialised by the shadow, so success
        // is reported by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        startService()
    }

    /** Starts AudioService and connects PlayerStateHolder to it (the holder lives as long as the test JVM). */
    fun startService() {
        serviceController = Robolectric.buildService(AudioService::class.java).create()
        // Registering the service's binder lets bindService reach this AudioService.
        val binder = service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), binder)
        // The holder's connection is private and is read by reflection.
        val field = PlayerStateHolder::class.java.getDeclaredField("connection").apply { isAccessible = true }
        val connection = field.get(PlayerStateHolder) as MediaConnection
        val before = connection.controller
        // The holder connects once when first used; later tests connect it to their own service.
        if (before != null) connection.connect()
        // Waits for a new controller, so one left from an earlier test does not count.
        idleUntil { connection.controller.let { it != null && it !== before } }
    }

    /** Runs the main looper until the condition holds; the API calls of the audio run on other threads. */
    fun idleUntil(condition: () -> Boolean) = waitFor(condition)

    fun issue(titleId: Int, issueId: String) =
        KoinJavaComponent.get<Repository>(Repository::class.java).requestIssue(IssueIdentifier(titleId, issueId), false).data
}

/**
 * Reads the player state, blocking until one is emitted.
 */
fun PlayerStateHolder.state(): PlayerState = getPlayerState().blockingFirst()
