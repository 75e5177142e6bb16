package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A store product of the app configuration. */
@Serializable
data class InAppProductStorage(
    @SerialName("product_name")
    val productName: String? = null,
    @SerialName("purchase_type")
    val purchaseType: String? = null,
    @SerialName("title_ids")
    val titleIds: List<Int> = listOf(),
    val active: Boolean = false,
)
