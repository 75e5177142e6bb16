package unnamed

import android.app.Notification
import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.session.MediaButtonReceiver
import se.synenia.media.reader.R
import androidx.media.app.NotificationCompat.MediaStyle

/** The notification of the playing audio service: the current item, play/pause, and stop when dismissed. */
class MediaNotificationManager(private val context: Context, private val controller: MediaControllerCompat) {
    /**
     * A fixed id, so each built notification replaces the last one and cancel removes it.
     */
    val notificationId = 4711
    private val manager = NotificationManagerCompat.from(context)

    fun build(): Notification {
        // The channel is created on every build. The platform keeps an existing channel's user
        // settings, so repeated calls do not reset them.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.audio))
                .build()
        )
        // Before any item is loaded, metadata may be null, which leaves the title, text and icon
        // empty.
        val description = controller.metadata?.description
        // Only STATE_PLAYING counts, so buffering or paused states show the play icon.
        val playing = controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING
        // Dismissing the notification sends a stop. The single play/pause action is index 0, which
        // is the one shown in the compact view.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_audio_headphones)
            .setContentTitle(description?.title)
            .setContentText(description?.subtitle)
            .setLargeIcon(description?.iconBitmap)
            .setContentIntent(controller.sessionActivity)
            .setDeleteIntent(button(PlaybackStateCompat.ACTION_STOP))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(
                if (playing) R.drawable.control_pause else R.drawable.control_play,
                context.getString(R.string.audio),
                button(PlaybackStateCompat.ACTION_PLAY_PAUSE)
            )
            .setStyle(MediaStyle().setMediaSession(controller.sessionToken).setShowActionsInCompactView(0))
            .build()
    }

    fun cancel() = manager.cancel(notificationId)

    /**
     * Builds a pending intent that delivers the given media button action to the session.
     */
    private fun button(action: Long) = MediaButtonReceiver.buildMediaButtonPendingIntent(context, action)

    private companion object {
        const val CHANNEL_ID = "audio"
    }
}
