/*
 * Keeps the podcast channel list in an Orbit container and turns screen actions into state changes
 * or side effects. Loading sets the loading flag and asks PodcastManager for the podcasts. On
 * success it maps them to PodcastChannelItem; on failure it clears the flag and posts an error.
 * Item clicks and back presses only pass through as effects, and scrolling toggles the player
 * flag.
 */
package se.synenia.media.reader.screens.podcastbrowserpage

import androidx.lifecycle.ViewModel
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.syntax.Syntax
import org.orbitmvi.orbit.viewmodel.container
import se.synenia.media.reader.base.R
import se.synenia.media.reader.podcastmanager.PodcastManager
import se.synenia.prenly.domain.model.Podcast

/** The podcast channels of the browser; they load when the screen first reads the state, and again on Refresh. */
class PodcastBrowserViewModel(
    private val podcastManager: PodcastManager,
) : ViewModel(), ContainerHost<PodcastBrowserState, PodcastBrowserSideEffect> {

    /**
     * The lambda given here is the container's onCreate, which runs loadPodcasts a single time.
     */
    override val container = container<PodcastBrowserState, PodcastBrowserSideEffect>(PodcastBrowserState()) { loadPodcasts() }

    val state = container.stateFlow

    fun onAction(action: PodcastBrowserAction) {
        when (action) {
            PodcastBrowserAction.Refresh -> intent { loadPodcasts() }
            is PodcastBrowserAction.ItemClicked -> intent { postSideEffect(PodcastBrowserSideEffect.OpenPodcast(action.podcast)) }
            PodcastBrowserAction.BackPressed -> intent { postSideEffect(PodcastBrowserSideEffect.BackPressed) }
            is PodcastBrowserAction.ScreenScrolled -> intent { reduce { state.copy(showMediaPlayer = !action.hidden) } }
        }
    }

    private suspend fun Syntax<PodcastBrowserState, PodcastBrowserSideEffect>.loadPodcasts() {
        // Loading stays true until getPodcasts returns.
        reduce { state.copy(loading = true) }
        val result = podcastManager.getPodcasts()
        if (result.indicatesSuccess()) {
            // Replaces the whole list, so a Refresh never adds duplicate channels.
            reduce { state.copy(loading = false, podcastChannels = result.data.map { it.toChannelItem() }) }
        } else {
            // On failure the previous channels stay in the state, and only the error effect is
            // added.
            reduce { state.copy(loading = false) }
            postSideEffect(PodcastBrowserSideEffect.ShowError(R.string.an_error_occurred))
        }
    }

    /**
     * A missing cover becomes an empty image URL.
     */
    private fun Podcast.toChannelItem() =
        PodcastChannelItem(slug, title, author, description, coverImageUrl.orEmpty(), showPremiumLabel)
}
