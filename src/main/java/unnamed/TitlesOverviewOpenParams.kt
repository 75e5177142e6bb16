package unnamed

/** The values of one analytics event. */
data class TitlesOverviewOpenParams(
    val deeplinkUrl: String?,
)
