/*
 * Completes an audio queue job by calling removeFromQueue(null) on the service's queue, ignoring
 * the player argument.
 */
package unnamed

import se.synenia.media.audio.service.AudioService

class AudioQueueJob(
    val service: AudioService
) : suspend (AudioQueuePlayer) -> Unit {

    override suspend operator fun invoke(player: AudioQueuePlayer) {
        service.audioQueue.removeFromQueue(null)
    }
}
