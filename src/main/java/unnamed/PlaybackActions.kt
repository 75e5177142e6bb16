package unnamed

import android.support.v4.media.session.PlaybackStateCompat

object PlaybackActions {
    /** True while an item is playing, paused or on its way: the session then takes the transport and media button actions. */
    fun isActive(state: Int): Boolean = when (state) {
        // Buffering, connecting, skipping and any other state count as active.
        PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_ERROR -> false
        else -> true
    }
}
