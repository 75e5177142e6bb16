package se.synenia.prenly.domain.consentmanagement

/** No consent management configured. */
class NoCmp(
    featureByPurpose: FeatureByPurpose,
    versionHash: String,
) : Cmp(featureByPurpose, versionHash)
