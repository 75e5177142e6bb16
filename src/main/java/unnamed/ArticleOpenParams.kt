package unnamed

/** The values of one analytics event. */
data class ArticleOpenParams(
    val titleUid: String,
    val titleSlug: String,
    val publicationUid: String,
    val publicationSlug: String,
    val publicationDate: String,
    val articleUid: String,
    val articleExternalId: String?,
    val articleName: String?,
    val articleSlug: String,
    val sectionSlug: String,
    val deeplinkUrl: String?,
)
