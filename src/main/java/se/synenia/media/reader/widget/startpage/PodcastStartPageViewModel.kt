/*
 * Drives a podcast start-page component: it loads episodes for a component id, sorts them by
 * publish date according to the params, and keeps each episode's playing, queued and loading flags
 * in step with the shared player. The UI sends PodcastComponentAction values to onAction, and
 * Initialize must come first because loading reads the lateinit params and the componentId. Player
 * updates arrive through an Rx subscription and are cached in currentlyPlaying and queuedEpisodes.
 * Both caches are reapplied on every player update and again after episodes load, so the flags end
 * up current whichever arrives first. Navigation and authentication requests leave as side
 * effects.
 */
package se.synenia.media.reader.widget.startpage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.jetbrains.annotations.Nullable
import org.koin.android.annotation.KoinViewModel
import org.orbitmvi.orbit.Container
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.syntax.Syntax
import org.orbitmvi.orbit.viewmodel.container
import se.synenia.media.reader.audio.PlayerStateHolder
import se.synenia.media.reader.base.R
import se.synenia.media.reader.podcastmanager.PodcastManager
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.startpage.PodcastStartPageComponentParams
import se.synenia.prenly.domain.model.startpage.SortOrderType
import unnamed.PlaybackState
import unnamed.ExternalAudioItem as PodcastMedia
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsViewModel.ActiveMedia
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

@KoinViewModel
class PodcastStartPageViewModel(
    private val podcastManager: PodcastManager,
) : ViewModel(), ContainerHost<PodcastComponentState, PodcastComponentSideEffect> {
    /**
     * The onCreate block starts the player subscription when the container is created. Player
     * updates can therefore arrive before Initialize has loaded anything, and those updates then
     * map an empty episode list.
     */
    override val container: Container<PodcastComponentState, PodcastComponentSideEffect> =
        container(PodcastComponentState(), onCreate = {
            startObservingAudioState()
        })

    private var componentId: Int = 0
    /**
     * Reading this before an Initialize action throws UninitializedPropertyAccessException, and
     * loadEpisodes reads it.
     */
    lateinit var params:PodcastStartPageComponentParams
    /**
     * Holds the last player snapshot so that a later episode load can mark the playing item
     * without waiting for the next player emission.
     */
    private var currentlyPlaying: ActiveMedia? = null
    /**
     * Holds the ids of the player's queue items, which updatePlayState compares against episode
     * slugs.
     */
    private var queuedEpisodes: List<String> = listOf()

    @Nullable
    private var audioUpdatesSubscription: Disposable? = null

    // Errors are currently not shown; the intent does nothing with the resource.
    private fun postError(stringRes: Int) = intent {
    }

    /**
     * Each Initialize call launches another load, and whichever load reduces last decides the
     * list.
     */
    private fun initialize(params: PodcastStartPageComponentParams, componentId: Int) {
        this@PodcastStartPageViewModel.params = params
        this@PodcastStartPageViewModel.componentId = componentId

        viewModelScope.launch {
            loadEpisodes()
        }
    }

    /**
     * On failure the error is only logged, and the state keeps its previous episodes, which start
     * out empty.
     */
    private suspend fun loadEpisodes() {
        val result = podcastManager.startPageEpisodes(componentId)
        if (result.indicatesSuccess()) {
            var episodes = result.data.map { it.toEpisodeItem() }.toMutableList()
            // For example, dates 3, 1, 2 become 3, 2, 1 under PUBLISH_DATE_DESC and 1, 2, 3 under
            // PUBLISH_DATE_ASC.
            when (params.sortOrderType) {
                SortOrderType.PUBLISH_DATE_DESC -> {
                    episodes.sortByDescending { it.date }
                }
                SortOrderType.PUBLISH_DATE_ASC -> {
                    episodes.sortBy { it.date }
                }
            }

            intent {
                reduce {
                    state.copy(episodes = episodes.updatePlayState(currentlyPlaying, queuedEpisodes))
                }
            }
        } else {
            Timber.e(result.error)
        }
    }

    /**
     * An item is marked as playing only when the active media id equals its slug and the player is
     * playing. If id "a" is active but paused, every item gets isPlaying false. inPlaylist is
     * recomputed from the queue for every item.
     */
    private fun List<PodcastEpisodeItem>.updatePlayState(currentlyPlaying:ActiveMedia?,
                                                         queue:List<String>):List<PodcastEpisodeItem> {
        return this.map {
            it.copy(
                isPlaying = (currentlyPlaying?.podcast?.id == it.slug && currentlyPlaying.isPlaying),
                inPlaylist = queue.contains(it.slug))
        }
    }

    /**
     * Matches on slug alone, so every item sharing that slug changes.
     */
    private fun List<PodcastEpisodeItem>.updateAudioLoading(slug: String, isLoading: Boolean)
    = this.map {
        if (it.slug == slug) {
            it.copy(isAudioLoading = isLoading)
        } else {
            it
        }
    }

    private fun openEpisode(episode: PodcastEpisodeItem) = intent {
        postSideEffect(PodcastComponentSideEffect.OpenEpisodeScreen(episode))
    }

    private fun openPodcastTab() = intent {
        postSideEffect(PodcastComponentSideEffect.OpenPodcastBrowser)
    }

    /**
     * The flag is cleared at once instead of waiting for the player. Unlike updatePlayState, this
     * matches on both slug and podcastSlug, and the next player emission recomputes the flag from
     * the player.
     */
    private fun pauseEpisode(episode: PodcastEpisodeItem) = intent {
        PlayerStateHolder.pause()
        reduce {
            state.copy(
                episodes = state.episodes.map {
                    if (it.slug == episode.slug && it.podcastSlug == episode.podcastSlug) {
                        it.copy(isPlaying = false)
                    } else {
                        it
                    }
                }
            )
        }
    }

    /**
     * The loading flag is set before any fetch. It is cleared by the final reduce, which runs
     * after success and after both error branches.
     */
    private fun playEpisode(episode: PodcastEpisodeItem) = intent {
        val slug = episode.slug
        val audioUrl = episode.audioUrl
        val imageUrl = episode.imageUrl
        val title = episode.title
        val podcastTitle = episode.podcastTitle
        // Truncates to whole seconds, so 90.7 s becomes 90.
        val duration = episode.duration.inWholeSeconds.toInt()

        reduce {
            state.copy(episodes = state.episodes.updateAudioLoading(slug, true))
        }

        if (audioUrl != null) {
            PlayerStateHolder.playExternalAudio(slug, audioUrl, imageUrl, title, podcastTitle, duration)
        } else {
            val result = podcastManager.getPodcastEpisodeAudio(episode.podcastSlug, slug)
            if (result.indicatesSuccess()) {
                PlayerStateHolder.playExternalAudio(slug, result.data.audioUrl, imageUrl, title, podcastTitle, duration)
            } else {
                val error = result.error
                // An access-denied error asks the host to authenticate. Other errors go to
                // postError, which currently shows nothing.
                if (error is HttpError.AccessDeniedError) {
                    Timber.e(error)
                    postSideEffect(PodcastComponentSideEffect.Authenticate)
                } else {
                    Timber.e(error)
                    postError(R.string.an_error_occurred)
                }
            }
        }

        reduce {
            state.copy(episodes = state.episodes.updateAudioLoading(slug, false))
        }
    }


    /**
     * Queueing sets no loading flag, and inPlaylist changes only once the player emits its new
     * queue.
     */
    private fun queueEpisode(episode: PodcastEpisodeItem) = intent {
        ensureAudioUrl(episode) {
            val slug = episode.slug
            val audioUrl = it
            val imageUrl = episode.imageUrl
            val title = episode.title
            val podcastTitle = episode.podcastTitle
            val duration = episode.duration.inWholeSeconds.toInt()
            PlayerStateHolder.addPodcastToTheAudioQueue(slug, audioUrl, imageUrl, title, podcastTitle, duration)
        }
    }

    /**
     * Removes by slug alone, with no podcastSlug check.
     */
    private fun removeQueuedEpisode(episode: PodcastEpisodeItem) = intent {
        PlayerStateHolder.removeExternalAudioFromQueue(episode.slug)
    }

    override fun onCleared() {
        audioUpdatesSubscription?.dispose()
        super.onCleared()
    }

    /**
     * Each emission replaces both caches and then reapplies them to the current list. If the
     * current item is not a PodcastMedia, currentlyPlaying becomes null and every episode gets
     * isPlaying false.
     */
    private fun startObservingAudioState() {
        audioUpdatesSubscription =
            PlayerStateHolder.getPlayerState()
                .subscribe({ playerState ->
                    val podcast = playerState.currentItem as? PodcastMedia
                    currentlyPlaying = podcast?.let {
                        ActiveMedia(podcast, (playerState.status.state == PlaybackState.Playing))
                    }

                    // Takes the ids of every queue item, whatever kind of item it is.
                    queuedEpisodes = playerState.queue.map {
                        it.item.id
                    }

                    intent {
                        reduce {
                            state.copy(episodes = state.episodes.updatePlayState(currentlyPlaying, queuedEpisodes))
                        }
                    }
                },
                    {
                        // Once an Rx error arrives, the subscription gets no further emissions, so
                        // the flags stop updating.
                        Timber.e(it)
                        postError(R.string.an_error_occurred)
                    })
    }

    /**
     * Runs the action with the episode's own audio URL, or fetches one when it is null. When the
     * fetch fails, the action is skipped and the error is handled the same way as in playEpisode.
     */
    private suspend fun Syntax<PodcastComponentState, PodcastComponentSideEffect>.ensureAudioUrl(
        episode: PodcastEpisodeItem,
        actionOnAudio:(String) -> Unit) {
        val audioUrl = episode.audioUrl
        if (audioUrl != null) {
            actionOnAudio(audioUrl)
        } else {
            val result = podcastManager.getPodcastEpisodeAudio(episode.podcastSlug, episode.slug)
            if (result.indicatesSuccess()) {
                actionOnAudio(result.data.audioUrl)
            } else {
                val error = result.error
                if (error is HttpError.AccessDeniedError) {
                    Timber.e(error)
                    postSideEffect(PodcastComponentSideEffect.Authenticate)
                } else {
                    Timber.e(error)
                    postError(R.string.an_error_occurred)
                }
            }
        }
    }

    /**
     * The single entry point for UI actions. OpenPodcasts is an object, so it is matched without
     * is.
     */
    fun onAction(action: PodcastComponentAction) {
        when (action) {
            is PodcastComponentAction.Initialize -> initialize(action.params, action.componentId)
            is PodcastComponentAction.OpenEpisode -> openEpisode(action.episode)
            PodcastComponentAction.OpenPodcasts -> openPodcastTab()
            is PodcastComponentAction.PauseEpisode -> pauseEpisode(action.episode)
            is PodcastComponentAction.PlayEpisode -> playEpisode(action.episode)
            is PodcastComponentAction.QueueEpisode -> queueEpisode(action.episode)
            is PodcastComponentAction.RemoveQueuedEpisode -> removeQueuedEpisode(action.episode)
        }
    }
}
