package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.DidomiCmp
import se.synenia.prenly.domain.consentmanagement.FeatureByPurpose
import se.synenia.prenly.domain.consentmanagement.NoCmp
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp

/**
 * The consent management the app config selects: type "none", "prenly" (the app's own dialogs,
 * with purposes and lifetimes in seconds) or "didomi" (api key, notice, Didomi ids per purpose and
 * vendor ids per feature). featureByPurpose lists feature ids under each purpose id.
 */
@Serializable
data class CmpStorage(
    val type: String = "none",
    @SerialName("version_hash") val versionHash: String = "",
    @SerialName("feature_by_purpose") val featureByPurpose: Map<String, List<String>> = emptyMap(),
    val purposes: List<Purpose> = emptyList(),
    @SerialName("consent_expires_in") val consentExpiresIn: Int = 0,
    @SerialName("fully_rejected_consent_expires_in") val fullyRejectedConsentExpiresIn: Int = 0,
    @SerialName("api_key") val apiKey: String = "",
    @SerialName("notice_id") val noticeId: String? = null,
    @SerialName("purpose_ids") val purposeIds: Map<String, String> = emptyMap(),
    @SerialName("vendor_ids_by_feature") val vendorIdsByFeature: Map<String, List<String>> = emptyMap(),
) {
    /**
     * A purpose for the app's own dialogs; when its flags are absent it starts unapproved and
     * changeable.
     */
    @Serializable
    data class Purpose(val id: String, val approved: Boolean = false, val changeable: Boolean = true)

    /** Ids of unknown purposes or features are left out. */
    fun toCmp(): Cmp {
        /**
         * A purpose with no entry in featureByPurpose gets an empty feature list.
         */
        fun features(purpose: Cmp.Purpose) = featureByPurpose[purpose.id].orEmpty()
        /**
         * Only these four purposes are read, in this order; other keys in featureByPurpose are
         * ignored.
         */
        val mapping = FeatureByPurpose(
            features(Cmp.Purpose.NECESSARY), features(Cmp.Purpose.FUNCTIONAL),
            features(Cmp.Purpose.ANALYTICAL), features(Cmp.Purpose.MARKETING),
        )
        /**
         * Any type except "prenly" and "didomi", including "none" and unknown values, gives NoCmp.
         * NoCmp still carries the feature mapping and versionHash.
         */
        return when (type) {
            "prenly" -> PrenlyCmp(
                mapping, versionHash,
                PrenlyCmp.Config(
                    PrenlyCmp.Config.Texts(purposes.map { PrenlyCmp.Config.PrenlyPurposes(it.id, it.approved, it.changeable) }),
                    consentExpiresIn, fullyRejectedConsentExpiresIn,
                ),
            )
            "didomi" -> DidomiCmp(
                mapping, versionHash,
                DidomiCmp.Config(
                    apiKey, noticeId,
                    purposeIds.mapNotNull { (id, didomiId) -> Cmp.Purpose.byId(id)?.let { it to didomiId } }.toMap(),
                    vendorIdsByFeature.mapNotNull { (id, vendors) -> Cmp.Feature.byId(id)?.let { it to vendors } }.toMap(),
                ),
            )
            else -> NoCmp(mapping, versionHash)
        }
    }
}
