/*
 * Wraps toPodcastEpisode in an RxJava Function for a single episode transfer object;
 * PodcastEpisodesMapper applies the same conversion to each item of a list.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.model.PodcastEpisode
import se.synenia.prenlyapi.api.model.PodcastEpisodeTO

object PodcastEpisodeMappers {
    val podcastEpisode = Function<PodcastEpisodeTO, PodcastEpisode> { it.toPodcastEpisode() }
}
