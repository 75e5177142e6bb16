package se.synenia.media.reader.pushmessages

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import unnamed.NotificationPermissions

/** Tells whether the app may post notifications (on Android 13 and later this needs the user's permission). */
abstract class PermissionProvider : NotificationPermissions {
    abstract val context: Context

    /**
     * Also false when the user has turned the app's notifications off in settings, on any Android
     * version.
     */
    override fun hasNotificationsPermission(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
}
