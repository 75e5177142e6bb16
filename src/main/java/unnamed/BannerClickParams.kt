package unnamed

/** The values of one analytics event. */
data class BannerClickParams(
    val bannerType: String,
    val destinationUrl: String,
)
