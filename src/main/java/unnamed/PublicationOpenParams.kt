package unnamed

/** The values of one analytics event. */
data class PublicationOpenParams(
    val publicationSlug: String,
    val publicationUid: String,
    val publicationDate: String,
    val titleSlug: String,
    val titleUid: String,
)
