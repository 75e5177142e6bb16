/*
 * How an issue is read; serialized as "replica" or "html".
 */
package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ReadingMode {
    @SerialName("replica") REPLICA,
    @SerialName("html") HTML
}
