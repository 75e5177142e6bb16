package unnamed

/** The values of one analytics event. */
data class TitleOpenParams(
    val titleUid: String,
    val titleSlug: String,
    val deeplinkUrl: String?,
)
