package unnamed

import se.synenia.media.audio.service.AudioService

/**
 * Mirrors queue changes into the audio service.
 */
internal class AudioQueueObserver(private val audioService: AudioService) {
    // Collecting a StateFlow never completes, so this suspends until cancelled.
    suspend fun observe() {
        audioService.audioQueue.queueState.collect(
            QueueCollector(audioService, 1),
        )
    }
}
