/*
 * A Cmp subclass that passes its feature-by-purpose map and version hash to the base class and
 * adds a Config.
 */
package se.synenia.prenly.domain.consentmanagement

class DidomiCmp(
    featureByPurpose: FeatureByPurpose,
    versionHash: String,
    val config: Config
): Cmp(featureByPurpose, versionHash) {

    /**
     * Maps Purposes to id strings and Features to lists of vendor ids; noticeId may be null.
     */
    data class Config(
        val apiKey: String,
        val noticeId: String?,
        val purposeIds: Map<Purpose, String>,
        val vendorIdsByFeature: Map<Feature, List<String>>,
    )

}
