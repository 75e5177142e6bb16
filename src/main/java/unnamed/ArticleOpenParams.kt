package unnamed

/** The values of one analytics event. */
data class ArticleOpenParams(
    @JvmField val titleUid: String,
    @JvmField val titleSlug: String,
    @JvmField val publicationUid: String,
    @JvmField val publicationSlug: String,
    @JvmField val publicationDate: String,
    @JvmField val articleUid: String,
    @JvmField val articleExternalId: String?,
    @JvmField val articleName: String?,
    @JvmField val articleSlug: String,
    @JvmField val sectionSlug: String,
    val deeplinkUrl: String?,
)
