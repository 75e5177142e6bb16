/*
 * Drives the podcast episode screen as an Orbit container. It builds the screen state from an
 * episode handed in or fetched through PodcastManager, and passes play, pause, queue and remove
 * actions to the shared PlayerStateHolder. UI events enter through onAction, which starts one
 * intent per action. The player reports back through an Rx subscription, and each report rewrites
 * the item's isPlaying and inPlaylist flags from the snapshot kept in currentlyPlaying and
 * queuedEpisodes. Missing audio URLs are fetched on demand, and access denial becomes an
 * authentication side effect.
 */
package se.synenia.media.reader.screens.podcastepisode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.reactivex.rxjava3.disposables.Disposable
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.koin.android.annotation.KoinViewModel
import org.koin.core.annotation.InjectedParam
import org.orbitmvi.orbit.Container
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.syntax.Syntax
import org.orbitmvi.orbit.viewmodel.container

import se.synenia.media.reader.audio.PlayerStateHolder
import se.synenia.media.reader.base.R
import se.synenia.media.reader.podcastmanager.PodcastManager
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.PodcastEpisode

import unnamed.PlaybackState as PlayerState
import unnamed.ExternalAudioItem as Podcast
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import se.synenia.media.reader.widget.startpage.PodcastEpisodeItem
import timber.log.Timber

@KoinViewModel
class PodcastEpisodeViewModel(
    @InjectedParam private val podcastId: String,
    @InjectedParam private val podcastName: String,
    @InjectedParam private val podcastCoverUrl: String,
    @InjectedParam private val podcastEpisodeId: String,
    @InjectedParam private val episode: PodcastEpisode?,
    val podcastManager: PodcastManager,
) : ContainerHost<PodcastEpisodeState, PodcastEpisodeSideEffect>, ViewModel() {

    /**
     * Kept only so onCleared can dispose the player subscription and stop callbacks into a cleared
     * view model.
     */
    private var audioUpdatesSubscription: Disposable? = null
    /**
     * Latest snapshot from the player; null when nothing is loaded or the current item is not an
     * external audio item.
     */
    private var currentlyPlaying: ActiveMedia? = null
    /**
     * Ids of the items in the player's external audio queue, replaced whole on each player update.
     */
    private var queuedEpisodes: List<String> = listOf()
    data class ActiveMedia(
        val podcast: Podcast,
        val isPlaying: Boolean
    )

    /**
     * The creation block starts the player subscription before the episode load, so updates can
     * arrive while the fetch is in flight.
     */
    override val container: Container<PodcastEpisodeState, PodcastEpisodeSideEffect> =
        container(initialState()) {
            startObservingAudioState()
            loadPodcast()
        }

    val state: StateFlow<PodcastEpisodeState> = container.stateFlow

    val sideEffect: Flow<PodcastEpisodeSideEffect> = container.sideEffectFlow

    /**
     * With an episode supplied, the screen can render at once and loadPodcast skips the network.
     * With none, episode stays null until the fetch completes.
     */
    private fun initialState(): PodcastEpisodeState {
        val initialItem = episode?.let { episode ->
            val isInQueue = queuedEpisodes.contains(episode.guid)
            PodcastEpisodeItem(
                episode.slug,
                episode.guid,
                podcastId,
                podcastName,
                podcastCoverUrl,
                episode.publishDate,
                episode.audio.duration.seconds,
                episode.title,
                episode.title,
                episode.description,
                inPlaylist = isInQueue,
                imageUrl = coverImageUrlWithFallback(episode),
                audioUrl = episode.audioUrl,
                showPremiumLabel = episode.showPremiumLabel,
                episode = episode,
            )
        }

        return PodcastEpisodeState(
            episode = initialItem
        )
    }

    /**
     * The episode's own cover wins; the podcast cover is used only when the episode has none.
     */
    private fun coverImageUrlWithFallback(episode: PodcastEpisode): String =
        episode.coverImageUrl ?: podcastCoverUrl

    /**
     * Wrapped in its own intent so it can be called from outside Orbit syntax, such as the Rx
     * error callback and the load coroutine.
     */
    private fun postError(stringRes: Int) = intent {
        postSideEffect(PodcastEpisodeSideEffect.ShowError(stringRes))
    }

    private fun updateScrollState(action: PodcastEpisodeAction.ScreenScrolled) = intent {
        reduce {
            // Scrolling down hides the media player and scrolling up shows it again.
            state.copy(showMediaPlayer = !action.isScrollingDown)
        }
    }

    private fun pauseEpisode(action: PodcastEpisodeAction.PauseEpisode) = intent {
        PlayerStateHolder.pause()
        // The flag is cleared right away, and the next player update rewrites it from the real
        // player state.
        reduce { state.copy(episode = state.episode?.copy(isPlaying = false)) }
    }

    private fun playEpisode() = intent {
        // The player is given the slug when the episode was passed in or loaded, otherwise the route id,
        // which keeps the id in line with what removeQueuedEpisode and updatePlayState compare
        // against.
        val loaded = episode ?: state.episode?.episode
        val episodeId = loaded?.slug ?: podcastEpisodeId
        ensureAudioUrl(loaded?.audioUrl) { audioUrl ->
            PlayerStateHolder.playExternalAudio(
                episodeId,
                audioUrl,
                loaded?.let { coverImageUrlWithFallback(it) },
                loaded?.title ?: "",
                podcastName,
                loaded?.audio?.duration ?: 0,
            )
        }
    }

    private fun queueEpisode() = intent {
        // Prefers the episode handed in, then the one loaded into state. When both are null,
        // ensureAudioUrl fetches the audio and the title falls back to an empty string.
        val loaded = episode ?: state.episode?.episode
        ensureAudioUrl(loaded?.audioUrl) { audioUrl ->
            PlayerStateHolder.addPodcastToTheAudioQueue(
                podcastEpisodeId,
                audioUrl,
                loaded?.let { coverImageUrlWithFallback(it) },
                loaded?.title ?: "",
                podcastName,
                loaded?.audio?.duration ?: 0,
            )
        }
    }

    private fun removeQueuedEpisode(action: PodcastEpisodeAction.RemoveQueuedEpisode) = intent {
        // Nothing is removed until the episode was passed in or loaded, since only the episode
        // supplies a slug.
        (episode?.slug ?: state.episode?.slug)?.let { PlayerStateHolder.removeExternalAudioFromQueue(it) }
    }

    /**
     * Returns immediately; each handler launches its own intent, so several actions may run
     * concurrently.
     */
    fun onAction(action: PodcastEpisodeAction) {
        when (action) {
            is PodcastEpisodeAction.PlayEpisode -> playEpisode()
            is PodcastEpisodeAction.PauseEpisode -> pauseEpisode(action)
            is PodcastEpisodeAction.QueueEpisode -> queueEpisode()
            is PodcastEpisodeAction.RemoveQueuedEpisode -> removeQueuedEpisode(action)
            is PodcastEpisodeAction.ScreenScrolled -> updateScrollState(action)
        }
    }

    private suspend fun loadPodcast() = viewModelScope.launch {
        // A supplied episode already fills the state in initialState, so the fetch only runs
        // without one.
        if (episode == null) {
            intent { reduce { state.copy(loading = true) } }
            val result = podcastManager.getPodcastEpisode(
                podcastSlug = podcastId,
                episodeSlug = podcastEpisodeId
            )
            // Both branches clear the loading flag. On failure, episode stays null and an error
            // side effect is posted.
            if (result.indicatesSuccess()) {
                val item = with(result.data) {
                    PodcastEpisodeItem(
                        slug,
                        guid,
                        podcastId,
                        podcastName,
                        podcastCoverUrl,
                        publishDate,
                        audio.duration.seconds,
                        title,
                        title,
                        description,
                        imageUrl = coverImageUrlWithFallback(this),
                        audioUrl = audioUrl,
                        showPremiumLabel = showPremiumLabel,
                        episode = this,
                    )
                }
                intent { reduce { state.copy(loading = false, episode = item) } }
            } else {
                postError(R.string.an_error_occurred)
                intent { reduce { state.copy(loading = false) } }
            }
        }
    }

    private fun startObservingAudioState() {
        // Each emission is destructured into the playback state, the external audio queue and the
        // current item, and is handled on the main thread.
        audioUpdatesSubscription = PlayerStateHolder.getPlayerState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (podcastState, externalAudioQueue, podcast) ->
                    currentlyPlaying = (podcast as? Podcast)?.let {
                        ActiveMedia(
                            podcast = it,
                            isPlaying = podcastState.state == PlayerState.Playing
                        )
                    }
                    queuedEpisodes = externalAudioQueue.map { it.item.id }
                    intent {
                        reduce {
                            // Only an already built item is updated; while episode is still null
                            // the snapshot is just stored for later.
                            state.copy(episode = state.episode?.updatePlayState(currentlyPlaying, queuedEpisodes))
                        }
                    }
                },
                {
                    // Under the Rx contract, no further player updates arrive after an error, so
                    // the play and queue flags stop tracking the player.
                    Timber.e(it)
                    postError(R.string.an_error_occurred)
                }
            )
    }

    /**
     * Runs the action at once when the URL is known. Otherwise it asks PodcastManager for the
     * episode's audio and runs the action only on success.
     */
    private suspend fun Syntax<PodcastEpisodeState, PodcastEpisodeSideEffect>
            .ensureAudioUrl(
        audioUrl: String?,
        actionOnAudio: (audioUrl: String) -> Unit
    ) {
        when {
            audioUrl != null -> actionOnAudio(audioUrl)

            else -> {
                val result = podcastManager.getPodcastEpisodeAudio(podcastId, podcastEpisodeId)
                when {
                    result.indicatesSuccess() -> {
                        actionOnAudio(result.data.audioUrl)
                    }
                    // Access denial is sent as an Authenticate side effect instead of a generic
                    // error, so the UI can prompt for sign-in.
                    result.error is HttpError.AccessDeniedError -> {
                        Timber.e(result.error)
                        postSideEffect(
                            PodcastEpisodeSideEffect.Authenticate,
                        )
                    }
                    else -> {
                        Timber.e(result.error)
                        postError(R.string.an_error_occurred)
                    }
                }
            }
        }
    }

    /**
     * Matching is by slug. For example, if the player reports an item with id "x" that is playing,
     * and the queue holds "x", an item whose slug is "x" becomes isPlaying true and inPlaylist
     * true. If the playing item has another id, isPlaying is false even while audio plays.
     */
    private fun PodcastEpisodeItem.updatePlayState(
        currentlyPlaying: ActiveMedia?,
        queuedEpisodes: List<String>
    ): PodcastEpisodeItem {
        val isItemCurrentlyPlaying = currentlyPlaying?.podcast?.id == slug
        // The smart cast is valid because a true match implies currentlyPlaying is not null.
        val isPlaying = isItemCurrentlyPlaying && currentlyPlaying.isPlaying
        val isQueued = queuedEpisodes.contains(slug)
        return copy(
            isPlaying = isPlaying,
            inPlaylist = isQueued
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Null-safe, because the subscription is only assigned once the container's creation block
        // has run.
        audioUpdatesSubscription?.dispose()
    }
}
