/*
 * Wraps toPodcast in an RxJava Function for a single podcast transfer object.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.model.Podcast
import se.synenia.prenlyapi.api.model.PodcastTO

object PodcastMappers {
    val podcast = Function<PodcastTO, Podcast> { it.toPodcast() }
}
