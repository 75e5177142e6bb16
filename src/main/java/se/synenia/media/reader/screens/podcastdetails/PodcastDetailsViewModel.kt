/*
 * Runs the podcast details screen as an Orbit MVI container. State starts from the navigation
 * arguments; on creation it subscribes to the shared player state, reloads the podcast header only
 * when the arguments are not marked as loaded, and loads the first page of episodes. Episode pages
 * are fetched 20 at a time, using the current episode count as the offset. They are merged with
 * the latest playing item and queue so that every row shows its play and queue flags. UI actions
 * come in through onAction and become intents that reduce state, call PlayerStateHolder, or post
 * side effects for errors, authentication or navigation.
 */
package se.synenia.media.reader.screens.podcastdetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
import se.synenia.prenly.domain.model.Podcast
import se.synenia.prenly.domain.model.PodcastEpisode
import se.synenia.prenly.domain.model.PodcastEpisodeAudio
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import timber.log.Timber
import unnamed.ExternalAudioItem as ExternalAudio
import unnamed.PlaybackState as PlaybackStatus
import io.reactivex.rxjava3.disposables.Disposable
import se.synenia.media.reader.widget.startpage.PodcastEpisodeItem

@KoinViewModel
class PodcastDetailsViewModel(
    @InjectedParam private val podcast: PodcastDetailsArgs,
    private val podcastManager: PodcastManager
) : ViewModel(), ContainerHost<PodcastDetailsState, PodcastDetailsSideEffect> {

    /**
     * Pairs the external audio item loaded in the player with whether its status is Playing.
     */
    data class ActiveMedia(val podcast: ExternalAudio, val isPlaying: Boolean)

    /**
     * Held so onCleared can stop player callbacks once the ViewModel is gone.
     */
    private var audioUpdatesSubscription: Disposable? = null
    /**
     * Last player snapshot, cached so a later episode page can be marked at once, without waiting
     * for the next player update. Null when the player's current item is not an ExternalAudio.
     */
    private var currentlyPlaying: ActiveMedia? = null
    /**
     * IDs of queued player items from the latest update, compared against episode slugs.
     */
    private var queuedEpisodes: List<String> = emptyList()
    /**
     * Raw episodes of the most recent page only, replaced on each successful load. Lookups for
     * episodes from earlier pages therefore find nothing.
     */
    private var lastFetchedChannelDetailsData = emptyList<PodcastEpisode>()

    override val container: Container<PodcastDetailsState, PodcastDetailsSideEffect> = container(
        initialState = PodcastDetailsState(
            title = podcast.title,
            description = podcast.description,
            publication = podcast.publication,
            imageUrl = podcast.imageUrl,
            showPremiumLabel = podcast.showPremiumLabel
        ),
        onCreate = {
            startObservingAudioState()
            if (!podcast.hasLoaded) {
                loadPodcastDetails()
            }
            loadMoreEpisodes()
        }
    )

    val state = container.stateFlow

    val sideEffect = container.sideEffectFlow

    override fun onCleared() {
        super.onCleared()

        audioUpdatesSubscription?.dispose()
    }

    private fun startObservingAudioState() {
        audioUpdatesSubscription = PlayerStateHolder.getPlayerState()
            .subscribe(
                { playerStateUpdate ->
                    currentlyPlaying = (playerStateUpdate.currentItem as? ExternalAudio)
                        ?.let { ActiveMedia(it, playerStateUpdate.status.state == PlaybackStatus.Playing) }
                    queuedEpisodes = playerStateUpdate.queue.map { it.item.id }

                    intent {
                        reduce {
                            // Re-derives play and queue flags on the list already in state, so
                            // every player event updates the rows in place.
                            val episodes = updatePlayState(state.episodes, currentlyPlaying, queuedEpisodes)
                            state.copy(
                                episodes = episodes,
                                isLatestEpisodePlaying = episodes.firstOrNull()?.isPlaying ?: false
                            )
                        }
                    }
                },
                {
                    Timber.e(it)
                    postError(R.string.an_error_occurred)
                }
            )
    }

    private fun queueEpisode(action: PodcastDetailsAction.QueueEpisode) = intent {
        // The episode is looked up only for its image, with the podcast image as fallback; a
        // missing title becomes an empty string and a missing duration becomes 0.
        val episode = state.episodes.find { it.slug == action.episodeId }
        ensureAudioUrl(this, action.audioUrl, action.episodeId) {
            PlayerStateHolder.addPodcastToTheAudioQueue(
                action.episodeId,
                it,
                episode?.imageUrl ?: podcast.imageUrl,
                action.episodeTitle ?: "",
                podcast.title,
                action.episodeDuration ?: 0
            )
        }
    }

    private fun removeQueuedEpisode(action: PodcastDetailsAction.RemoveQueuedEpisode) = intent {
        PlayerStateHolder.removeExternalAudioFromQueue(action.episodeId)
    }

    private fun playEpisode(action: PodcastDetailsAction.PlayEpisode) = intent {
        val episode = state.episodes.find { it.slug == action.episodeId }
        // A slug that is not in the loaded list does nothing.
        episode?.let { playEpisode(this, it) }
    }

    private suspend fun playEpisode(
        syntax: Syntax<PodcastDetailsState, PodcastDetailsSideEffect>,
        episode: PodcastEpisodeItem
    ) {
        ensureAudioUrl(syntax, episode.audioUrl, episode.slug) {
            PlayerStateHolder.playExternalAudio(
                episode.slug,
                it,
                episode.imageUrl ?: podcast.imageUrl,
                episode.title ?: "",
                podcast.title,
                episode.duration.inWholeSeconds.toInt()
            )
        }
    }

    private fun pauseEpisode(action: PodcastDetailsAction.PauseEpisode) = intent {
        PlayerStateHolder.pause()

        // Clears the flag at once for the paused slug; the next player update recomputes all flags
        // anyway.
        reduce {
            state.copy(episodes = state.episodes.map {
                if (it.slug == action.episodeId) {
                    it.copy(isPlaying = false)
                } else {
                    it
                }
            })
        }
    }

    private fun playLatestEpisode() = intent {
        val latestEpisode = state.episodes.firstOrNull()
        latestEpisode?.let { playEpisode(this, latestEpisode) }
    }

    private fun pauseLatestEpisode() = intent {
        PlayerStateHolder.pause()

        reduce {
            // Only the first episode's row is cleared, together with the header flag.
            state.copy(isLatestEpisodePlaying = false, episodes = state.episodes.map {
                if (it.slug == state.episodes.first().slug) {
                    it.copy(isPlaying = false)
                } else {
                    it
                }
            })
        }
    }

    fun onAction(action: PodcastDetailsAction) {
        when(action) {
            PodcastDetailsAction.LoadMoreEpisodes -> { viewModelScope.launch { loadMoreEpisodes() } }
            PodcastDetailsAction.PlayLatestEpisode -> { playLatestEpisode() }
            is PodcastDetailsAction.PlayEpisode -> { playEpisode(action) }
            is PodcastDetailsAction.PauseEpisode -> { pauseEpisode(action) }
            is PodcastDetailsAction.QueueEpisode -> { queueEpisode(action) }
            is PodcastDetailsAction.RemoveQueuedEpisode -> { removeQueuedEpisode(action) }
            PodcastDetailsAction.PauseLatestEpisode -> { pauseLatestEpisode() }
            is PodcastDetailsAction.OpenEpisodeScreen -> { openEpisodePage(action) }
            is PodcastDetailsAction.ScreenScrolled -> { updateScrollState(action) }
        }
    }

    private fun updateScrollState(action: PodcastDetailsAction.ScreenScrolled) = intent {
        // Scrolling down hides the mini player, and scrolling up shows it again.
        reduce { state.copy(showMediaPlayer = !action.isScrollingDown) }
    }

    private fun openEpisodePage(action: PodcastDetailsAction.OpenEpisodeScreen) =  intent {
        postSideEffect(
            PodcastDetailsSideEffect.OpenEpisodeScreen(
                podcast.slug,
                podcast.title,
                podcast.imageUrl,
                action.episodeId,
                lastFetchedChannelDetailsData.find { it.slug == action.episodeId }
            )
        )
    }

    /**
     * Uses the given URL directly; otherwise asks podcastManager for the episode audio. The
     * callback runs only when a URL is found. Access denied posts Authenticate through the
     * caller's syntax, and other errors post a generic error through a separate intent.
     */
    private suspend fun ensureAudioUrl(
        syntax: Syntax<PodcastDetailsState, PodcastDetailsSideEffect>,
        audioUrl: String?,
        episodeId: String,
        actionOnAudio: (String) -> Unit,
    ) {
        if (audioUrl != null) {
            actionOnAudio(audioUrl)
        } else {
            val audioResult = podcastManager.getPodcastEpisodeAudio(podcast.slug, episodeId)
            if (audioResult.indicatesSuccess()) {
                actionOnAudio((audioResult.data as PodcastEpisodeAudio).audioUrl)
            } else {
                when (audioResult.error) {
                    is HttpError.AccessDeniedError -> {
                        Timber.e(audioResult.error)
                        syntax.postSideEffect(PodcastDetailsSideEffect.Authenticate)
                    }
                    else -> {
                        Timber.e(audioResult.error)
                        postError(R.string.an_error_occurred)
                    }
                }
            }
        }
    }

    private fun postError(stringRes: Int) = intent {
        postSideEffect(PodcastDetailsSideEffect.ShowError(stringRes))
    }

    /**
     * Sets the loading flag, then pages on from the current list length.
     */
    private fun loadMoreEpisodes() = viewModelScope.launch {
        intent { reduce { state.copy(loadingEpisodes = true) } }

        // Offset is read from the state flow. After one full page of 20, the next call requests
        // start 20, length 20.
        val start = state.value.episodes.count()
        val length = 20

        val podcastResult = podcastManager.getPodcastEpisodes(podcast.slug, length, start)
        if (podcastResult.indicatesSuccess()) {
            // Kept for openEpisodePage, which needs the raw episode behind an item.
            lastFetchedChannelDetailsData = podcastResult.data as List<PodcastEpisode>
            val newEpisodes = lastFetchedChannelDetailsData.map { episode -> toEpisodeItem(episode) }

            intent {
                reduce {
                    // New items are appended after the existing ones, and flags are recomputed
                    // across the whole list so rows from earlier pages stay current.
                    val episodes = updatePlayState(state.episodes + newEpisodes, currentlyPlaying, queuedEpisodes)
                    state.copy(
                        loadingEpisodes = false,
                        hasMoreEpisodes = lastFetchedChannelDetailsData.count() == length,
                        episodes = episodes,
                        isLatestEpisodePlaying = episodes.firstOrNull()?.isPlaying ?: false
                    )
                }
            }
        } else {
            Timber.e(podcastResult.error)
            postError(R.string.an_error_occurred)

            intent {
                // Clears the loading flag so the list can request again after a failure.
                reduce {
                    state.copy(loadingEpisodes = false)
                }
            }
        }
    }

    private fun loadPodcastDetails() = viewModelScope.launch {
        val podcastResult = podcastManager.getPodcast(podcast.slug)
        // On failure the header keeps the values from the navigation arguments; the failure is
        // only logged.
        if (!podcastResult.indicatesSuccess()) {
            Timber.e(podcastResult.error)
            return@launch
        }

        intent {
            reduce {
                // The author field fills the publication line.
                val podcastDetails = podcastResult.data as Podcast
                state.copy(
                    title = podcastDetails.title,
                    description = podcastDetails.description,
                    publication = podcastDetails.author,
                    imageUrl = podcastDetails.coverImageUrl
                )
            }
        }
    }

    /**
     * Podcast-level fields come from the navigation arguments, not from refreshed details. Both
     * flags start false until updatePlayState sets them.
     */
    private fun toEpisodeItem(episode: PodcastEpisode): PodcastEpisodeItem {
        return PodcastEpisodeItem(
            slug = episode.slug,
            guid = episode.guid,
            podcastSlug = podcast.slug,
            podcastTitle = podcast.title,
            podcastCoverImageUrl = podcast.imageUrl,
            date = episode.publishDate,
            duration = episode.audio.duration.seconds,
            title = episode.title,
            publication = episode.publishDate.toString(),
            description = episode.description,
            isPlaying = false,
            inPlaylist = false,
            showPremiumLabel = episode.showPremiumLabel,
            imageUrl = episode.coverImageUrl,
            audioUrl = episode.audioUrl,
            episode = episode
        )
    }

    /**
     * A row is playing only when its slug equals the current item's id and that item's status is
     * Playing. If item "a" is paused, no row is marked playing, but "a" stays inPlaylist while it
     * remains queued.
     */
    private fun updatePlayState(
        episodes: List<PodcastEpisodeItem>,
        currentlyPlaying: ActiveMedia?,
        queuedEpisodes: List<String>
    ) = episodes.map {
        val playingId = currentlyPlaying?.podcast?.id

        it.copy(isPlaying = playingId == it.slug && currentlyPlaying?.isPlaying == true, inPlaylist = queuedEpisodes.contains(it.slug))
    }
}
