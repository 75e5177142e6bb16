package se.synenia.prenly.domain.consentmanagement

/** Feature ids (Cmp.Feature.id) grouped under the consent purpose that allows them. */
data class FeatureByPurpose(
    val necessary: List<String> = emptyList(),
    val functional: List<String> = emptyList(),
    val analytical: List<String> = emptyList(),
    val marketing: List<String> = emptyList(),
)
