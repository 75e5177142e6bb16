package se.synenia.media.reader.consentmanagement

import se.synenia.prenly.domain.consentmanagement.Cmp

/** The CMP that the app flavour brings (Didomi here): a module for its configuration, or null for any other. */
interface FlavorCmpModuleProvider {
    /**
     * The configuration may be null. Returning null makes the caller fall back to no CMP.
     */
    fun tryCreateModule(configuration: Cmp?): ConsentManagementModule?
}
