/*
 * Takes the latest media-session playback state, queue and current item as an RxJava Function3,
 * which suits combineLatest, and builds one PlayerState from them. Skip availability is read from
 * the state's action flags; position, speed and update time are copied unchanged.
 */
package unnamed

import android.support.v4.media.session.PlaybackStateCompat
import io.reactivex.rxjava3.functions.Function3
import java.util.Optional
import se.synenia.media.audio.service.AudioService

/** Joins the session's playback state, queue and current item into the app's PlayerState. */
object StateCombiner : Function3<PlaybackStateCompat, List<QueueEntry>, Optional<AudioItem>, PlayerState> {
    /**
     * Infix and binds tighter than !=, so each flag test reads (actions and FLAG) != 0. For
     * example, actions holding only SKIP_TO_NEXT give previous false and next true. An empty
     * Optional gives a null currentItem, and the position is as of updatedAt, not moved forward
     * here.
     */
    override fun apply(state: PlaybackStateCompat, queue: List<QueueEntry>, item: Optional<AudioItem>) = PlayerState(
        status = PlaybackStatus(
            state.toPlaybackState(),
            state.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L,
            state.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L,
        ),
        queue = queue,
        currentItem = item.orElse(null),
        position = state.position,
        speed = state.playbackSpeed,
        updatedAt = state.lastPositionUpdateTime,
    )

    /**
     * Session states map one to one, except STOPPED, which is split by the extras, and any other
     * state, such as buffering or connecting, which shows as Loading.
     */
    private fun PlaybackStateCompat.toPlaybackState() = when (state) {
        PlaybackStateCompat.STATE_PLAYING -> PlaybackState.Playing
        PlaybackStateCompat.STATE_PAUSED -> PlaybackState.Paused
        PlaybackStateCompat.STATE_ERROR -> PlaybackState.Error
        PlaybackStateCompat.STATE_NONE -> PlaybackState.Stopped
        // Null extras or a missing key read as false, so a plain stop stays Stopped.
        PlaybackStateCompat.STATE_STOPPED ->
            if (extras?.getBoolean(AudioService.KEY_STATE_CLOSED) == true) PlaybackState.Closed else PlaybackState.Stopped
        else -> PlaybackState.Loading
    }
}
