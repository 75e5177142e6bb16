package se.synenia.media.reader.audio

import androidx.annotation.ColorInt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import org.koin.android.annotation.KoinViewModel
import se.synenia.media.reader.audio.AudioPlayerView.AudioPlayerModel
import se.synenia.media.reader.audio.AudioPlayerView.AudioQueueItemModel
import se.synenia.media.reader.base.generic.extension.formatMillisShort
import se.synenia.media.reader.imageloader.IssueMediaThumbnail
import se.synenia.media.reader.utils.UiOneTimeEvent
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media
import unnamed.AudioItem
import unnamed.AudioPlayerState
import unnamed.EmptyQueue
import unnamed.ExternalAudioItem
import unnamed.Logger
import unnamed.PlayState
import unnamed.PlaybackState
import unnamed.PrenlyAudioItem
import unnamed.QueueItem

@KoinViewModel
class AudioPlayerViewModel : ViewModel() {

    companion object {
        private const val DEFAULT_FORMATTED_DURATION = "00:00"
        /**
         * Compared by identity, not equality, so an ordinary empty list is never taken for this
         * marker.
         */
        private val UNINITIALIZED_QUEUE_LIST: List<AudioQueueItemModel> = ArrayList()

        private fun shouldDisplayPlayerAfterQueueChange(
            playbackState: PlaybackState,
            currentModel: AudioPlayerModel?,
            queueItems: List<QueueItem>
        ): Boolean {
            // An uninitialized queue displays the player unless playback is closed.
            return (
                currentModel != null &&
                queueItems.isNotEmpty() &&
                (
                    if (currentModel.queueItems.isUninitialized()) {
                        playbackState.state != PlayState.Closed
                    } else {
                        // Once a real queue is shown, only a change in item count triggers
                        // display; reordering or replacing items with the same count does not.
                        currentModel.queueItems.size != queueItems.size
                    }
                    )
                )
        }

        private fun List<QueueItem>.toViewQueueItems() =
            if (this === EmptyQueue) {
                // The player's shared empty queue is shown as the uninitialized marker list.
                UNINITIALIZED_QUEUE_LIST
            } else {
                map {
                    val audioItem = it.audioItem
                    AudioQueueItemModel(
                        id = it.id,
                        delegateId = audioItem.id,
                        title = audioItem.title,
                        subTitle = audioItem.getSubtitle(),
                        imageData = createThumbnailDataObject(audioItem)
                    )
                }
            }

        private fun List<AudioQueueItemModel>.isUninitialized(): Boolean {
            // Identity check: an empty list produced by mapping a non-shared empty queue counts as
            // initialized.
            return this === UNINITIALIZED_QUEUE_LIST
        }
    }

    private var audioUpdatesSubscription: Disposable? = null
    private var playbackTimingDetailsSubscription: Disposable? = null
    private var lastPlaybackState: PlaybackState? = null

    private val uiState = MutableLiveData<AudioPlayerModel?>(
        AudioPlayerModel(
            currentlyPlayingMediaId = null,
            playerState = AudioPlayerModel.PlayerState.Idle(isPlayable = false),
            miniPlayerTitle = "",
            miniPlayerSubtitle = "",
            maximizedStateSubtitle = AudioPlayerModel.MaximizedStateSubtitle("", ""),
            timeRemaining = "",
            imageData = null,
            queueItems = UNINITIALIZED_QUEUE_LIST,
            isShuffling = false,
            isRepeating = false
        )
    )
    private val uiEvents = MutableLiveData<AudioPlayerUiEvent>()

    fun getUiState(): LiveData<AudioPlayerModel?> {
        return uiState
    }

    fun observeUiEvents(): LiveData<AudioPlayerUiEvent> {
        return uiEvents
    }

    fun startObservingAudioState() {
        audioUpdatesSubscription?.dispose()
        audioUpdatesSubscription = PlayerStateHolder.playerState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { playerStateUpdate ->
                    val model = uiState.value
                    val playbackState = playerStateUpdate.playbackState
                    val queueItems = playerStateUpdate.queueItems

                    // The decision is computed against the previous model before uiState is
                    // replaced, because it compares the old queue size with the new one.
                    val shouldDisplayPlayerAfterQueueChange = shouldDisplayPlayerAfterQueueChange(playbackState, model, queueItems)
                    // Runs before the new model is published so the one-time event reflects the
                    // transition from the previous state, not the state being set.
                    resetPlayerUiToDisplayMiniPlayerIfNeeded(playerStateUpdate, model?.playerState?.isPlaying == true, model?.currentlyPlayingMediaId, shouldDisplayPlayerAfterQueueChange, model?.playerState?.isError == true)

                    val newModel = AudioPlayerModel(
                        currentlyPlayingMediaId = playerStateUpdate.audioItem?.id,
                        playerState = playbackState.toPlayerState(playerStateUpdate.audioItem?.id ?: "", shouldDisplayPlayerAfterQueueChange),
                        miniPlayerTitle = getTitle(playerStateUpdate),
                        miniPlayerSubtitle = playerStateUpdate.audioItem.miniPlayerSubtitle(),
                        maximizedStateSubtitle = playerStateUpdate.audioItem.maxPlayerSubtitle(),
                        timeRemaining = model?.timeRemaining ?: DEFAULT_FORMATTED_DURATION,
                        imageData = createThumbnailDataObject(playerStateUpdate.audioItem),
                        duration = model?.duration,
                        position = model?.position,
                        statusBarColor = model?.statusBarColor,
                        queueItems = queueItems.toViewQueueItems(),
                        isShuffling = playbackState.isShuffle,
                        isRepeating = playbackState.isRepeat
                    )
                    uiState.value = newModel
                    // Kept for controlButtonClicked, which must know whether to pause or resume
                    // after the UI state has been overwritten with Loading.
                    lastPlaybackState = playbackState
                },
                {
                    Logger.error()
                }
            )

        playbackTimingDetailsSubscription?.dispose()
        playbackTimingDetailsSubscription = PlayerStateHolder.playerTimingUpdates
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { playbackTiming ->
                    uiState.value?.let {
                        val model = it.copy(
                            timeRemaining = formatMillisShort(playbackTiming.remaining),
                            duration = playbackTiming.duration.toSecondsInt(),
                            position = playbackTiming.position.toSecondsInt()
                        )
                        uiState.value = model
                    }
                },
                {
                    Logger.error()
                }
            )
    }

    private fun getTitle(playerState: AudioPlayerState): String {
        return playerState.audioItem?.title ?: ""
    }

    private fun createThumbnailDataObject(audioItem: AudioItem?): AudioPlayerModel.ImageData? {
        return when (audioItem) {
            is PrenlyAudioItem ->
                AudioPlayerModel.ImageData.PrenlyImage(
                    IssueMediaThumbnail(
                        IssueIdentifier(audioItem.issueId, audioItem.issueDate),
                        Media(id = audioItem.mediaId, contentType = "image/jpeg")
                    )
                )

            is ExternalAudioItem -> audioItem.imageUrl?.let { AudioPlayerModel.ImageData.ImageUrl(it) }
            else -> null
        }
    }

    private fun AudioItem?.maxPlayerSubtitle(): AudioPlayerModel.MaximizedStateSubtitle {
        return when (this) {
            is PrenlyAudioItem -> AudioPlayerModel.MaximizedStateSubtitle(
                this.subtitle,
                this.description ?: ""
            )

            is ExternalAudioItem -> AudioPlayerModel.MaximizedStateSubtitle(
                "",
                this.description
            )

            else -> AudioPlayerModel.MaximizedStateSubtitle("", "")
        }
    }

    private fun AudioItem?.miniPlayerSubtitle() = when (this) {
        is PrenlyAudioItem -> this.subtitle
        is ExternalAudioItem -> this.description
        // Exhaustive over the nullable receiver; a new AudioItem subtype needs a branch here.
        null -> ""
    }

    private fun resetPlayerUiToDisplayMiniPlayerIfNeeded(
        audioPlayerState: AudioPlayerState,
        isCurrentlyPlaying: Boolean?,
        currentlyPlayingMediaId: String?,
        shouldDisplayPlayerAfterQueueChange: Boolean,
        isCurrentlyInError: Boolean
    ) {
        val state = audioPlayerState.playbackState.state
        when {
            // Reset player if audio is playing but the UI does not show this audio as playing.
            state == PlayState.Playing &&
                (isCurrentlyPlaying == false || currentlyPlayingMediaId != audioPlayerState.audioItem?.id) -> {
                uiEvents.value = AudioPlayerUiEvent(ResetMiniPlayerStateEvent)
            }

            // Fires only on the transition into Error, so repeated Error updates do not raise the
            // dialog again.
            state == PlayState.Error && !isCurrentlyInError -> {
                uiEvents.value = AudioPlayerUiEvent(ErrorPlayingAudio)
            }

            shouldDisplayPlayerAfterQueueChange -> {
                uiEvents.value = AudioPlayerUiEvent(ResetMiniPlayerStateEvent)
            }
        }
    }

    data object ResetMiniPlayerStateEvent : AudioPlayerSideEffect
    data object ErrorPlayingAudio : AudioPlayerSideEffect
    interface AudioPlayerSideEffect
    data class AudioPlayerUiEvent(val sideEffect: AudioPlayerSideEffect) : UiOneTimeEvent<AudioPlayerSideEffect>(sideEffect)

    override fun onCleared() {
        /**
         * Both streams are disposed here; startObservingAudioState also disposes them before
         * resubscribing, so calling it twice never leaves a duplicate subscription.
         */
        super.onCleared()
        audioUpdatesSubscription?.dispose()
        playbackTimingDetailsSubscription?.dispose()
    }

    fun playSelectedQueueItem(mediaId: Long) {
        PlayerStateHolder.playSelectedQueueItem(PlayerStateHolder.QueueItemId(mediaId))
    }

    fun queueItemRemoved(mediaId: Long) {
        PlayerStateHolder.removeItemFromQueue(PlayerStateHolder.QueueItemId(mediaId))
    }

    fun queueCleared() {
        PlayerStateHolder.clearQueue()
    }

    fun closeAudioButtonClicked() {
        PlayerStateHolder.close()
    }

    fun controlButtonClicked() {
        // The Loading state is published before the command, so the next player state update
        // replaces it with the real state.
        sendModelWithLoadingState()
        // Before the first player update arrives this is null and the click only shows Loading
        // without sending any command.
        lastPlaybackState?.let {
            if (it.state == PlayState.Playing) {
                PlayerStateHolder.pause()
            } else {
                PlayerStateHolder.resume()
            }
        }
    }

    private fun sendModelWithLoadingState() {
        val model = uiState.value
        uiState.value = model?.copy(
            playerState = AudioPlayerModel.PlayerState.Loading
        )
    }

    fun skipForwardClicked() {
        // The position is moved ahead optimistically by 15 seconds; the next timing update
        // overwrites it with the player's actual position.
        PlayerStateHolder.seekBy(15000L)
        val model = uiState.value
        uiState.value = model?.copy(
            position = model.position?.plus(15000L.toSecondsInt())
        )
    }

    fun skipBackClicked() {
        // Seeking back may move the shown position below zero here until the next timing update
        // corrects it.
        PlayerStateHolder.seekBy(-15000L)
        val model = uiState.value
        uiState.value = model?.copy(
            position = model.position?.plus((-15000L).toSecondsInt())
        )
    }

    fun statusBarColorChanged(@ColorInt color: Int) {
        val model = uiState.value
        uiState.value = model?.copy(statusBarColor = color)
    }

    fun userChangedPosition(position: Int) {
        // Position arrives in whole seconds from the view and is converted to milliseconds for the
        // player.
        PlayerStateHolder.seekTo(position.toMillisLong())
        val model = uiState.value
        uiState.value = model?.copy(position = position)
    }

    fun onSkipToPreviousClicked() {
        sendModelWithLoadingState()
        PlayerStateHolder.previousItem()
    }

    fun onSkipToNextClicked() {
        sendModelWithLoadingState()
        PlayerStateHolder.nextItem()
    }
}
