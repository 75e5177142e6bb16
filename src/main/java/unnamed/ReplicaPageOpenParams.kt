package unnamed

/** The values of one analytics event. */
data class ReplicaPageOpenParams(
    val pageNumber: Int,
    val titleUid: String,
    val titleSlug: String,
    val publicationUid: String,
    val publicationSlug: String,
    val partSlug: String,
    val publicationDate: String,
    val deeplinkUrl: String?,
)
