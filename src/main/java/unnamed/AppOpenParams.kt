package unnamed

/** The values of one analytics event. */
data class AppOpenParams(
    val pushNotificationsEnabled: Boolean,
)
