package unnamed

/** The user's ids that analytics events carry. */
data class EventData(val userId: String?, val customerNumber: String?)
