/*
 * Banner targets decode polymorphically, with the JSON "type" field choosing the implementing
 * class.
 */
package se.synenia.storage.model.startpage.banner

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed interface BannerTarget {
    val targetName: String
}
