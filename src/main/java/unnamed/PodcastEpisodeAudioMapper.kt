/*
 * Builds a PodcastEpisodeAudio from the transfer object's audioUrl alone, as an RxJava Function
 * that can be handed to a map operator.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.PodcastEpisodeAudioTO
import se.synenia.prenly.domain.model.PodcastEpisodeAudio

/** An episode's audio URL. */
class PodcastEpisodeAudioMapper : Function<PodcastEpisodeAudioTO, PodcastEpisodeAudio> {
    override fun apply(response: PodcastEpisodeAudioTO): PodcastEpisodeAudio = PodcastEpisodeAudio(response.audioUrl)

    /**
     * It holds no state, so every caller, including Java through the static INSTANCE field, can
     * share one object.
     */
    companion object {
        @JvmField
        val INSTANCE = PodcastEpisodeAudioMapper()
    }
}
