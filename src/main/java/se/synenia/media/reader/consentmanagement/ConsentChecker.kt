/*
 * Decides whether a feature may run under consent management. It finds which purposes list the
 * feature's id in the FeatureByPurpose lists. If any of those purposes is marked mandatory, the
 * feature counts as granted without asking the module. Otherwise the feature and its purposes go
 * to ConsentManagementModule. Both the debug path and the boolean path share this lookup, so they
 * agree on which purposes apply.
 */
package se.synenia.media.reader.consentmanagement

import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.FeatureByPurpose

import unnamed.ConsentDebugResult

class ConsentChecker(
    private val featurePurposeMapping: FeatureByPurpose,
    private val consentManagementModule: ConsentManagementModule
) {

    fun debugConsentForFeature(feature: Cmp.Feature): ConsentDebugResult {
        val purposes = matchFeatureToPurpose(feature)
        // A mandatory purpose short-circuits to a granted result labelled "necessary", and the
        // module is never asked.
        return purposes.firstOrNull { it.mandatory }
            ?.let { ConsentDebugResult(true, "necessary") }
            ?:consentManagementModule.debugConsentFor(feature, purposes)
    }

    /**
     * Purposes are added in a fixed order. A feature listed nowhere yields an empty list, so the
     * module alone decides.
     */
    private fun matchFeatureToPurpose(feature: Cmp.Feature): List<Cmp.Purpose> {
        val featureId = feature.id

        val purposes = mutableListOf<Cmp.Purpose>()
        if (featurePurposeMapping.necessary.contains(featureId)) purposes.add(Cmp.Purpose.NECESSARY)
        if (featurePurposeMapping.functional.contains(featureId)) purposes.add(Cmp.Purpose.FUNCTIONAL)
        if (featurePurposeMapping.marketing.contains(featureId)) purposes.add(Cmp.Purpose.MARKETING)
        if (featurePurposeMapping.analytical.contains(featureId)) purposes.add(Cmp.Purpose.ANALYTICAL)

        return purposes
    }

    fun hasConsentForFeature(feature: Cmp.Feature): Boolean {
        val purposes = matchFeatureToPurpose(feature)
        // The `||` means the module is only asked when no purpose is mandatory.
        return purposes.firstOrNull { it.mandatory } != null
            || consentManagementModule.hasConsentFor(feature, purposes)
    }
}
