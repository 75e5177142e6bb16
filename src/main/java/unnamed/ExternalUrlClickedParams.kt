package unnamed

/** The values of one analytics event. */
data class ExternalUrlClickedParams(
    val url: String,
)
