package unnamed

/** The values of one analytics event. */
data class ReplicaBoxLinkClickParams(
    val pageNumber: Int,
    val destinationUrl: String,
    val externalLinkId: String?,
    val titleSlug: String,
    val titleUid: String,
    val publicationDate: String,
    val publicationSlug: String,
    val publicationUid: String,
)
