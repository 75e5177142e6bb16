/*
 * Serializable holder for the configured statistics modules, each decoded as a StatisticsModule
 * subtype.
 */
package se.synenia.storage.model.appconfig

import kotlinx.serialization.Serializable

@Serializable
data class Statistics(
    val modules: List<StatisticsModule>
) {
}
