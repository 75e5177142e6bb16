/*
 * Maps a list of episode transfer objects to domain episodes one by one with toPodcastEpisode,
 * keeping their order and count; an empty list gives an empty list.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.PodcastEpisodeTO
import se.synenia.prenly.domain.model.PodcastEpisode

/** A page of a podcast's episodes. */
class PodcastEpisodesMapper : Function<List<PodcastEpisodeTO>, List<PodcastEpisode>> {
    override fun apply(response: List<PodcastEpisodeTO>): List<PodcastEpisode> = response.map { it.toPodcastEpisode() }

    /**
     * It is stateless, so one shared INSTANCE serves every caller.
     */
    companion object {
        @JvmField
        val INSTANCE = PodcastEpisodesMapper()
    }
}
