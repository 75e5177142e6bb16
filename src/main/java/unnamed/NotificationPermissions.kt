/*
 * Tells whether the app may post notifications.
 */
package unnamed

interface NotificationPermissions {
    fun hasNotificationsPermission(): Boolean
}
