/*
 * Maps each title with toTitle into a new mutable list the caller may change; it keeps no state,
 * so INSTANCE is shared through a Java static field.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.AvailableTitlesListResponseTO
import se.synenia.prenly.domain.model.Title

/** The titles in the server's order. */
class TitlesMapper : Function<AvailableTitlesListResponseTO, MutableList<Title>> {
    override fun apply(response: AvailableTitlesListResponseTO): MutableList<Title> = response.titles.mapTo(mutableListOf()) { it.toTitle() }

    companion object {
        @JvmField
        val INSTANCE = TitlesMapper()
    }
}
