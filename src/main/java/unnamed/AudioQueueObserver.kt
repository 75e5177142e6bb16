package unnamed

import android.support.v4.media.session.MediaSessionCompat
import se.synenia.media.audio.service.AudioService

/**
 * Mirrors queue changes into the audio service.
 */
internal class AudioQueueObserver(private val audioService: AudioService) {
    // Collecting a StateFlow never completes, so this suspends until cancelled.
    suspend fun observe() {
        audioService.audioQueue.queueState.collect { queue ->
            audioService.session.setQueue(queue.map { MediaSessionCompat.QueueItem(it.item.toMediaDescription(), it.id) })
            // Skipping to the next item depends on the queue; with nothing active the state is left as it is.
            if (PlaybackActions.isActive(audioService.currentPlaybackState)) {
                audioService.updatePlaybackState(pos = audioService.currentAudioPositionMillis().toLong())
            }
        }
    }
}
