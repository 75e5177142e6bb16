/*
 * Posts push messages as notifications on one channel, and a tap leads back to the app's launch
 * activity with the message and the page it opens. showPushNotification creates the channel
 * itself, so no earlier call is needed.
 */
package se.synenia.media.reader.pushmessages

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import se.synenia.media.reader.R

object NotificationUtils {
    /** Extras the start page reads from a notification's intent. */
    const val EXTRA_FCM = "se.synenia.media.reader.pushmessages.extra.FCM"
    const val EXTRA_PUSH_MESSAGE_METADATA = "se.synenia.media.reader.pushmessages.extra.PUSH_MESSAGE_METADATA"
    private const val CHANNEL_ID = "push_messages"

    /**
     * Calling it again keeps the existing channel; before Android 8 it does nothing.
     */
    fun createNotificationsChannelIfNecessary(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.push_channel_name))
                .build()
        )
    }

    /** Posts the message; tapping it opens the app's start page with the message and the page it leads to. */
    @SuppressLint("MissingPermission")
    fun showPushNotification(context: Context, metadata: PushMessageMetadata, openPageUri: Uri?) {
        val manager = NotificationManagerCompat.from(context)
        // With notifications turned off, nothing is posted and no channel is created.
        if (!manager.areNotificationsEnabled()) return
        createNotificationsChannelIfNecessary(context)
        // SINGLE_TOP with CLEAR_TOP hands the intent to a running launch activity instead of
        // stacking a new one.
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent().setPackage(context.packageName))
            .setData(openPageUri)
            .putExtra(EXTRA_FCM, true)
            .putExtra(EXTRA_PUSH_MESSAGE_METADATA, metadata)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The same message and send time give the same id, so a resent message replaces its
        // notification.
        val id = (metadata.uid + metadata.sentAt).hashCode()
        // Using the id as the request code keeps each message's pending intent separate, so one
        // message's extras do not overwrite another's.
        val contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(metadata.title)
            .setContentText(metadata.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(metadata.body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }
}
