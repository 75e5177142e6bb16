/*
 * Maps the podcast list item by item with toPodcast, in the order the server gave, and an empty
 * answer gives an empty list. INSTANCE is shared because the mapper has no state.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.PodcastTO
import se.synenia.prenly.domain.model.Podcast

/** All podcasts. */
class PodcastsMapper : Function<List<PodcastTO>, List<Podcast>> {
    override fun apply(response: List<PodcastTO>): List<Podcast> = response.map { it.toPodcast() }

    companion object {
        @JvmField
        val INSTANCE = PodcastsMapper()
    }
}
