package unnamed

/** The values of one analytics event. */
data class FavoriteChangedParams(
    val titleUid: String,
    val titleSlug: String,
)
