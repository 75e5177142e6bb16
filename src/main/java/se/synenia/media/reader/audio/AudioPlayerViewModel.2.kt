package se.synenia.media.reader.audio

import java.util.concurrent.TimeUnit

import se.synenia.media.reader.imageloader.IssueMediaThumbnail
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media

import unnamed.AudioItem
import unnamed.PlaybackInfo
import unnamed.PlaybackStatus
import unnamed.PrenlyAudio
import unnamed.UrlAudio
import unnamed.isValidMediaId

/**
 * Prenly audio always yields a thumbnail; URL audio only when it has a thumbnail URL; any other
 * item type gets none.
 */
private fun AudioItem.createThumbnailDataObject(): ImageData? =
    when (this) {
        is PrenlyAudio -> ImageData.PrenlyImage(
            IssueMediaThumbnail(
                IssueIdentifier(publicationId, issueId),
                Media(checksum = thumbnailChecksum, contentType = "image/jpeg", size = 0)
            )
        )
        is UrlAudio -> thumbnailUrl?.let {
            ImageData.ImageUrl(it)
        }

        else -> null
    }

/**
 * Playing, Loading and Error map one to one; every other status becomes Idle, whose flag decides
 * whether the player stays shown.
 */
private fun PlaybackInfo.toPlayerState(mediaId: String, shouldDisplayPlayerAfterQueueChange: Boolean): AudioPlayerView.AudioPlayerModel.PlayerState =
    when (status) {
        PlaybackStatus.Playing -> {
            AudioPlayerView.AudioPlayerModel.PlayerState.Playing
        }
        PlaybackStatus.Loading -> {
            AudioPlayerView.AudioPlayerModel.PlayerState.Loading
        }
        PlaybackStatus.Error -> {
            AudioPlayerView.AudioPlayerModel.PlayerState.Error
        }

        else -> {
            // Hidden only when inactive, not forced visible, and the media id or status rules it out
            AudioPlayerView.AudioPlayerModel.PlayerState.Idle(
                !(!status.active && !shouldDisplayPlayerAfterQueueChange && (mediaId.isValidMediaId() || status == PlaybackStatus.Closed))
            )
        }
    }

/**
 * Converts whole seconds to milliseconds, e.g. 90 becomes 90000.
 */
private fun Int.toMillisLong() = TimeUnit.SECONDS.toMillis(toLong())
/**
 * Truncates toward zero, so 1999 ms becomes 1 second.
 */
private fun Long.toSecondsInt() = TimeUnit.MILLISECONDS.toSeconds(this).toInt()
