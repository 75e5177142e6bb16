package se.synenia.prenly.domain.model

/**
 * A store product from the app config. purchaseType is the config's word ("subscription" or a
 * one-time kind); BillingManager maps it to the store's product type. Only active products are
 * sold, for the titles listed.
 */
data class InAppProduct(
    val productName: String?,
    val purchaseType: String?,
    val titleIds: List<Int>,
    val active: Boolean,
)
