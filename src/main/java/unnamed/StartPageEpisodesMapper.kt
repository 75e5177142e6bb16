/*
 * Pairs each entry's podcast and episode, converted with toPodcast and toPodcastEpisode, into one
 * PodcastStartPageEpisode, keeping the entries' order and count; the mapper is stateless, so
 * INSTANCE is shared.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.PodcastStartPageEpisodeResultTO
import se.synenia.prenly.domain.model.PodcastStartPageEpisode

/** The episodes of a start-page podcast component. */
class StartPageEpisodesMapper : Function<PodcastStartPageEpisodeResultTO, List<PodcastStartPageEpisode>> {
    override fun apply(response: PodcastStartPageEpisodeResultTO): List<PodcastStartPageEpisode> = response.episodes.map { PodcastStartPageEpisode(it.podcast.toPodcast(), it.episode.toPodcastEpisode()) }

    companion object {
        @JvmField
        val INSTANCE = StartPageEpisodesMapper()
    }
}
