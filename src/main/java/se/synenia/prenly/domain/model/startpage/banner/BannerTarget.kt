/*
 * Sealed banner destination; the serializer picks the subtype by the serial name in the JSON
 * "type" field.
 */
package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed interface BannerTarget {
    val targetName: String
}
