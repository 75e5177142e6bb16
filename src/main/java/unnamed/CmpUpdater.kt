package unnamed

import se.synenia.prenly.domain.consentmanagement.Cmp

/** Switches the consent management to the one an app configuration selects. */
fun interface CmpUpdater {
    /**
     * As a fun interface it can be given as a Kotlin lambda.
     */
    fun update(cmp: Cmp)
}
