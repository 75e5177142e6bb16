/*
 * Turns the audio player's state streams into one observable UI model plus one-time UI events, and
 * forwards user actions to PlayerStateHolder. startObservingAudioState subscribes to two streams
 * on the main thread. Full player-state updates rebuild the model and carry over the timing fields
 * from the previous one. Timing updates patch only remaining time, duration and position onto the
 * current model. Before each rebuild the previous model is compared with the update to choose a
 * reset or error event, and control actions write an optimistic Loading state or position until
 * the next update replaces it.
 */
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
import java.util.concurrent.TimeUnit
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media
import unnamed.AudioItem
import unnamed.EmptyLists
import unnamed.ExternalAudioItem
import unnamed.Logger
import unnamed.PlaybackState
import unnamed.PlaybackStatus
import unnamed.PlayerState
import unnamed.PrenlyAudioItem
import unnamed.QueueEntry
import unnamed.isValidMediaId

@KoinViewModel
class AudioPlayerViewModel : ViewModel() {

    companion object {
        private const val DEFAULT_FORMATTED_DURATION = "00:00"
        /**
         * Compared by identity (===), so only this exact instance means "queue not yet known"; any
         * other empty list counts as a real, initialized queue.
         */
        private val UNINITIALIZED_QUEUE_LIST: List<AudioQueueItemModel> = ArrayList()

        /**
         * True only with a previous model and a non-empty new queue. While the model still holds
         * the marker list, any state but Closed qualifies; otherwise only a size change does.
         * Example: 3 shown items and an update with 4 gives true, while 3 and 3 gives false even
         * if the entries differ.
         */
        private fun shouldDisplayPlayerAfterQueueChange(
            playbackState: PlaybackStatus,
            currentModel: AudioPlayerModel?,
            queueItems: List<QueueEntry>
        ): Boolean {
            // An uninitialized queue displays the player unless playback is closed.
            return (
                currentModel != null &&
                queueItems.isNotEmpty() &&
                (
                    if (currentModel.queueItems.isUninitialized()) {
                        playbackState.state != PlaybackState.Closed
                    } else {
                        currentModel.queueItems.size != queueItems.size
                    }
                    )
                )
        }

        /**
         * The check is by identity, so an empty queue that is not EmptyLists.emptyQueue maps to an
         * ordinary empty list and no longer counts as uninitialized.
         */
        private fun List<QueueEntry>.toViewQueueItems() =
            if (this === EmptyLists.emptyQueue) {
                // The player's shared empty queue is shown as the uninitialized marker list.
                UNINITIALIZED_QUEUE_LIST
            } else {
                map {
                    val audioItem = it.item
                    AudioQueueItemModel(
                        queueId = it.id,
                        mediaId = audioItem.id,
                        title = audioItem.title,
                        subtitle = audioItem.subtitle,
                        thumbnail = audioItem.createThumbnailDataObject()
                    )
                }
            }

        private fun List<AudioQueueItemModel>.isUninitialized(): Boolean {
            return this === UNINITIALIZED_QUEUE_LIST
        }
    }

    private var audioUpdatesSubscription: Disposable? = null
    private var playbackTimingDetailsSubscription: Disposable? = null
    /**
     * Set only by player-state updates, so it stays null until the first one arrives; until then
     * controlButtonClicked only shows Loading.
     */
    private var lastPlaybackState: PlaybackStatus? = null

    /**
     * Starts as inactive Idle with the uninitialized queue marker, so the first non-empty queue
     * update whose state is not Closed asks to display the player.
     */
    private val uiState = MutableLiveData<AudioPlayerModel?>(
        AudioPlayerModel(
            currentlyPlayingMediaId = null,
            playerState = AudioPlayerModel.PlayerState.Idle(isActive = false),
            title = "",
            miniPlayerSubtitleTimeRemainingSuffix = "",
            maximizedStateSubtitle = AudioPlayerModel.MaximizedStateSubtitle("", ""),
            timeRemaining = "",
            imageData = null,
            queueItems = UNINITIALIZED_QUEUE_LIST,
            previousItemAvailable = false,
            nextItemAvailable = false
        )
    )
    private val uiEvents = MutableLiveData<AudioPlayerUiEvent>()

    fun getUiState(): LiveData<AudioPlayerModel?> {
        return uiState
    }

    fun observeUiEvents(): LiveData<AudioPlayerUiEvent> {
        return uiEvents
    }

    /**
     * Disposing before resubscribing keeps at most one subscription per stream when this is called
     * more than once.
     */
    fun startObservingAudioState() {
        audioUpdatesSubscription?.dispose()
        audioUpdatesSubscription = PlayerStateHolder.getPlayerState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { playerStateUpdate ->
                    val model = uiState.value
                    val playbackState = playerStateUpdate.status
                    val queueItems = playerStateUpdate.queue

                    val shouldDisplayPlayerAfterQueueChange = shouldDisplayPlayerAfterQueueChange(playbackState, model, queueItems)
                    // Events are emitted before uiState is updated, so the comparison sees the old
                    // playing flag, media id and error flag.
                    resetPlayerUiToDisplayMiniPlayerIfNeeded(playerStateUpdate, model?.playerState?.isPlaying == true, model?.currentlyPlayingMediaId, shouldDisplayPlayerAfterQueueChange, model?.playerState?.isError == true)

                    // The player-state stream carries no timing or colour, so timeRemaining,
                    // duration, position and statusBarColor are copied from the previous model.
                    val newModel = AudioPlayerModel(
                        currentlyPlayingMediaId = playerStateUpdate.currentItem?.id,
                        playerState = playbackState.toPlayerState(playerStateUpdate.currentItem?.id ?: "", shouldDisplayPlayerAfterQueueChange),
                        title = getTitle(playerStateUpdate),
                        miniPlayerSubtitleTimeRemainingSuffix = playerStateUpdate.currentItem.miniPlayerSubtitle(),
                        maximizedStateSubtitle = playerStateUpdate.currentItem.maxPlayerSubtitle(),
                        timeRemaining = model?.timeRemaining ?: DEFAULT_FORMATTED_DURATION,
                        imageData = playerStateUpdate.currentItem?.createThumbnailDataObject(),
                        duration = model?.duration,
                        position = model?.position,
                        statusBarColor = model?.statusBarColor,
                        queueItems = queueItems.toViewQueueItems(),
                        previousItemAvailable = playbackState.previousItemAvailable,
                        nextItemAvailable = playbackState.nextItemAvailable
                    )
                    uiState.value = newModel
                    lastPlaybackState = playbackState
                },
                {
                    // Errors are only logged; under RxJava the subscription ends after onError and
                    // is not renewed here.
                    Logger.error()
                }
            )

        playbackTimingDetailsSubscription?.dispose()
        playbackTimingDetailsSubscription = PlayerStateHolder.getPlayerTimingUpdates()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { playbackTiming ->
                    uiState.value?.let {
                        // Skipped while the model is null. Millis become whole seconds by
                        // truncation, e.g. a duration of 90500 ms becomes 90.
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

    private fun getTitle(playerState: PlayerState): String {
        return playerState.currentItem?.title ?: ""
    }

    /**
     * Prenly items show subtitle then description. External items put their subtitle in the second
     * slot and leave the first empty.
     */
    private fun AudioItem?.maxPlayerSubtitle(): AudioPlayerModel.MaximizedStateSubtitle {
        return when (this) {
            is PrenlyAudioItem -> AudioPlayerModel.MaximizedStateSubtitle(
                this.subtitle,
                this.description ?: ""
            )

            is ExternalAudioItem -> AudioPlayerModel.MaximizedStateSubtitle(
                "",
                this.subtitle
            )

            else -> AudioPlayerModel.MaximizedStateSubtitle("", "")
        }
    }

    private fun AudioItem?.miniPlayerSubtitle() = when (this) {
        is PrenlyAudioItem -> this.subtitle
        is ExternalAudioItem -> this.subtitle
        null -> ""
    }

    /**
     * The when takes the first matching branch, so at most one event is sent per update; a Playing
     * mismatch wins over an error or a queue change.
     */
    private fun resetPlayerUiToDisplayMiniPlayerIfNeeded(
        audioPlayerState: PlayerState,
        isCurrentlyPlaying: Boolean?,
        currentlyPlayingMediaId: String?,
        shouldDisplayPlayerAfterQueueChange: Boolean,
        isCurrentlyInError: Boolean
    ) {
        val state = audioPlayerState.status.state
        when {
            // Reset player if audio is playing but the UI does not show this audio as playing.
            state == PlaybackState.Playing &&
                (isCurrentlyPlaying == false || currentlyPlayingMediaId != audioPlayerState.currentItem?.id) -> {
                uiEvents.value = AudioPlayerUiEvent(ResetMiniPlayerStateEvent)
            }

            // Checked against the previous model's isError flag, so consecutive Error updates do
            // not resend the event while that flag stays true.
            state == PlaybackState.Error && !isCurrentlyInError -> {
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

    /**
     * Both stream subscriptions are released so no update reaches this model after it is cleared.
     */
    override fun onCleared() {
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

    /**
     * Loading is shown first. The direction then comes from the last playback status, not from the
     * model, which now says Loading.
     */
    fun controlButtonClicked() {
        sendModelWithLoadingState()
        lastPlaybackState?.let {
            if (it.state == PlaybackState.Playing) {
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
        // Seeks 15 s and optimistically advances the shown position by 15 seconds. A null position
        // stays null, and the value is not clamped to the duration.
        PlayerStateHolder.seekBy(15000L)
        val model = uiState.value
        uiState.value = model?.copy(
            position = model.position?.plus(15000L.toSecondsInt())
        )
    }

    fun skipBackClicked() {
        // The shown position is moved back by 15 seconds with no clamp at zero, e.g. 10 becomes -5
        // until the next timing update.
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

    /**
     * The slider position is in seconds and the player takes millis, e.g. 42 seeks to 42000 ms.
     */
    fun userChangedPosition(position: Int) {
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

/**
 * External items without a thumbnailId yield null, meaning no image.
 */
private fun AudioItem.createThumbnailDataObject(): ImageData? =
    when (this) {
        is PrenlyAudioItem -> ImageData.PrenlyImage(
            IssueMediaThumbnail(
                IssueIdentifier(titleId, issueId),
                Media(thumbnailId, "image/jpeg", 0L)
            )
        )
        is ExternalAudioItem -> thumbnailId?.let {
            ImageData.ImageUrl(it)
        }
    }

/**
 * Playing, Loading and Error map one to one; every other state becomes Idle with a visibility
 * flag.
 */
private fun PlaybackStatus.toPlayerState(mediaId: String, shouldDisplayPlayerAfterQueueChange: Boolean): AudioPlayerView.AudioPlayerModel.PlayerState =
    when (state) {
        PlaybackState.Playing -> {
            AudioPlayerView.AudioPlayerModel.PlayerState.Playing
        }
        PlaybackState.Loading -> {
            AudioPlayerView.AudioPlayerModel.PlayerState.Loading
        }
        PlaybackState.Error -> {
            AudioPlayerView.AudioPlayerModel.PlayerState.Error
        }

        else -> {
            // Hidden only when inactive, not forced visible, and there is no item or the player is closed
            AudioPlayerView.AudioPlayerModel.PlayerState.Idle(
                !(!state.active && !shouldDisplayPlayerAfterQueueChange && (!mediaId.isValidMediaId() || state == PlaybackState.Closed))
            )
        }
    }

/**
 * Both conversions are exact one way and truncate the other, e.g. 1999 ms becomes 1 second.
 */
private fun Int.toMillisLong() = TimeUnit.SECONDS.toMillis(toLong())
private fun Long.toSecondsInt() = TimeUnit.MILLISECONDS.toSeconds(this).toInt()
