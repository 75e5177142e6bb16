/*
 * Checks that PodcastManager, over the repository of the StandInBackend rule, returns the podcast
 * list and then one podcast's episodes in the order they are served. runBlocking makes each
 * suspend call finish before its assertion runs.
 */
package se.synenia.media.reader.podcastmanager

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.BareApplication

/** Podcast lists through PodcastManager, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class PodcastManagerTest {
    @get:Rule
    val backend = StandInBackend()

    @Test
    fun podcastsAndTheFirstEpisodes() = runBlocking {
        val manager = PodcastManager(backend.repository)

        assertEquals(listOf("morning-briefing", "long-reads"), manager.getPodcasts().data.map { it.slug })
        // The episodes are expected newest first, by their date slugs.
        assertEquals(listOf("2024-06-14", "2024-06-13", "2024-06-12"), manager.getPodcastEpisodes("morning-briefing").data.map { it.slug })
    }
}
