package se.synenia.media.reader.pushmessages

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Tells whether the app may post notifications (on Android 13 and later this needs the user's permission). */
abstract class PermissionProvider {
    abstract val context: Context

    fun hasNotificationsPermission(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
}
