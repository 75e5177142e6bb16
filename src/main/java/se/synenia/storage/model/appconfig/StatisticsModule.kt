/*
 * Sealed serializable interface whose implementations are distinguished in JSON by a "type" field.
 */
package se.synenia.storage.model.appconfig

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed interface StatisticsModule {
    /**
     * Each implementation supplies its own type value here.
     */
    val type: String
}
