package se.synenia.media.reader.consentmanagement

import se.synenia.prenly.domain.consentmanagement.Cmp

/** Builds the consent module for one kind of CMP configuration. */
interface CmpModuleFactory<T : Cmp> {
    /**
     * T ties each factory to one Cmp subtype, checked at compile time.
     */
    fun createModule(configuration: T): ConsentManagementModule
}
