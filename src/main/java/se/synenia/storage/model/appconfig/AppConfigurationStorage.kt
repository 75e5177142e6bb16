package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Root of the app configuration as stored on the device. Every part has a default, so a stored
 * configuration without it still decodes.
 */
@Serializable
data class AppConfigurationStorage(
    val statistics: Statistics? = null,
    @SerialName("title_groups")
    val titleGroups: List<TitleGroup> = listOf(),
    @SerialName("title_page")
    val titlePage: TitlePage = TitlePage(),
    val auth: AuthStorage? = null,
    @SerialName("in_app_products")
    val inAppProducts: List<InAppProductStorage> = listOf(),
    @SerialName("login_module_external")
    val loginModuleExternal: Boolean = false,
    /** "continuous" or "inserted"; null when the app has no collective works. */
    @SerialName("collective_work_mode")
    val collectiveWorkMode: String? = null,
    /** The titles that show interstitial ads. */
    @SerialName("interstitial_ads_title_ids")
    val interstitialAdsTitleIds: List<Int> = listOf(),
    @SerialName("rating_system")
    val ratingSystem: RatingSystemStorage = RatingSystemStorage(),
    /** The app's name and web address, which analytics events carry. */
    @SerialName("app_name")
    val appName: String? = null,
    @SerialName("app_base_url")
    val appBaseUrl: String? = null,
    val cmp: CmpStorage = CmpStorage(),
    val archive: ArchiveStorage = ArchiveStorage(),
    @SerialName("start_page")
    val startPage: StartPageStorage = StartPageStorage(),
)
