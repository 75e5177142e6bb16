/*
 * Fallback statistics module object whose type reports the UNKNOWN enum entry's id.
 */
package se.synenia.storage.model.appconfig

import kotlinx.serialization.Serializable

@Serializable
data object UnknownStatisticsModule : StatisticsModule {
    override val type: String
        get() = StatisticsModuleTypeNew.UNKNOWN.id
}
