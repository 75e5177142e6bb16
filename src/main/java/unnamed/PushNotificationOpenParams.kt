package unnamed

/** The values of one analytics event. */
data class PushNotificationOpenParams(
    val pushNotificationUid: String,
    val pushNotificationSentAt: String,
    val messageTitle: String?,
    val messageBody: String,
)
