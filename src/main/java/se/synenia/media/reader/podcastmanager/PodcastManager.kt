/*
 * Wraps the repository's Rx-based podcast queries as suspend functions. Each method makes one
 * repository call with its arguments unchanged, then suspends until the returned stream emits its
 * first item and returns that item as the DataResult.
 */
package se.synenia.media.reader.podcastmanager

import kotlinx.coroutines.rx3.awaitFirst
import se.synenia.prenly.domain.model.Podcast
import se.synenia.prenly.domain.model.PodcastEpisode
import se.synenia.prenly.domain.model.PodcastEpisodeAudio
import se.synenia.prenly.domain.model.PodcastStartPageEpisode
import se.synenia.prenly.domain.model.Repository
import se.synenia.prenly.domain.model.net.DataResult

class PodcastManager(
    private val repository: Repository
) {

    /**
     * awaitFirst keeps only the first emission and then cancels the subscription. An empty stream
     * throws NoSuchElementException, and a stream error is rethrown to the caller.
     */
    suspend fun getPodcast(podcastSlug: String): DataResult<Podcast> {
        val result = repository.getPodcast(podcastSlug)
        return result.awaitFirst()
    }

    suspend fun getPodcastEpisode(podcastSlug: String, episodeSlug: String): DataResult<PodcastEpisode> {
        val result = repository.getPodcastEpisode(podcastSlug, episodeSlug)
        return result.awaitFirst()
    }

    suspend fun getPodcastEpisodeAudio(podcastSlug: String, episodeSlug: String): DataResult<PodcastEpisodeAudio> {
        val result = repository.getPodcastEpisodeAudio(podcastSlug, episodeSlug)
        return result.awaitFirst()
    }

    /**
     * Called without paging arguments, this requests the first page (limit 20, offset 0); the next
     * page would be offset 20. Both values are passed on unchecked.
     */
    suspend fun getPodcastEpisodes(
        podcastSlug: String,
        limit: Int = DEFAULT_PODCAST_LIMIT,
        offset: Int = 0
    ): DataResult<List<PodcastEpisode>> {
        val result = repository.getPodcastEpisodes(podcastSlug, limit, offset)
        return result.awaitFirst()
    }

    suspend fun getPodcasts(): DataResult<List<Podcast>> {
        val result = repository.getPodcasts()
        return result.awaitFirst()
    }

    suspend fun startPageEpisodes(componentId: Int): DataResult<List<PodcastStartPageEpisode>> {
        val result = repository.getStartPagePodcastEpisodes(componentId)
        return result.awaitFirst()
    }

    companion object {
        const val DEFAULT_PODCAST_LIMIT = 20
    }
}
