/*
 * Snapshot of a module's consent state for display or logging. It holds the module type,
 * per-purpose and per-service consent maps, consents keyed by Cmp.Purpose, and a TC string. Any of
 * these except the type may be null.
 */
package se.synenia.media.reader.consentmanagement

import se.synenia.prenly.domain.consentmanagement.Cmp

data class ConsentManagementReport(
    val moduleType: String,
    val purposeConsentsStatus: Map<String, Boolean>?,
    val serviceConsentsStatus: Map<String, Boolean>?,
    val prenlyConsentsStatus: Map<Cmp.Purpose, Boolean>?,
    val tcString: String?,
) {
    /**
     * Every field is listed by hand, so a new field must be added here too.
     */
    override fun toString(): String = "ConsentManagementReport(moduleType=$moduleType, purposeConsentsStatus=$purposeConsentsStatus, serviceConsentsStatus=$serviceConsentsStatus, prenlyConsentsStatus=$prenlyConsentsStatus, tcString=$tcString)"
}
