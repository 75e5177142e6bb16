/*
 * Background loops that an AudioService runs. One turns queue events into playback actions, one
 * hands the service to a queue observer, and one saves the play position at a fixed interval. All
 * of them work on the service's audioQueue.
 */
package se.synenia.media.audio.service

import android.support.v4.media.session.PlaybackStateCompat
import kotlinx.coroutines.delay
import unnamed.AudioQueueObserver
import unnamed.ClosedEvent
import unnamed.FailedEvent
import unnamed.LoadingEvent
import unnamed.PlayingEvent
import unnamed.RestoredEvent

/** Plays, shows or stops what the queue asks for; runs until the service's scope ends. */
internal suspend fun observeAudioToPlayLoop(service: AudioService) {
    // Events are handled one at a time, in order. The next event is not taken until the handler
    // for the current one returns.
    service.audioQueue.playbackState.collect { event ->
        when (event) {
            is LoadingEvent -> {
                service.updateMetadata(event.entry.audio.toMetadata())
                service.updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING)
            }
            is PlayingEvent -> event.entry.let {
                service.playFromUri(it.audio.audioUri(), it.audio.toMetadata(), it.position.toFloat())
            }
            is FailedEvent -> service.handleErrorGettingAudioToPlay(event.error)
            is RestoredEvent -> {
                service.updateMetadata(event.entry.audio.toMetadata())
                // The restored item shows as paused at its saved position, and the closed flag is
                // passed on with the state.
                service.updatePlaybackState(PlaybackStateCompat.STATE_PAUSED, event.entry.position, event.closed)
            }
            is ClosedEvent -> service.handleStop(event.closed)
        }
    }
}

internal suspend fun observeQueueStateLoop(service: AudioService) = AudioQueueObserver(service).observe()

/** Stores the position of the current item every second while it plays. */
internal suspend fun saveAudioProgressLoop(service: AudioService) {
    while (true) {
        // The wait comes before the save, so the first save happens one interval after the loop
        // starts. Cancellation ends the loop at this wait.
        delay(AudioService.SAVE_CURRENT_AUDIO_PROGRESS_INTERVAL)
        service.audioQueue.updatePosition(service.currentAudioPositionMillis().toLong())
    }
}
