package se.synenia.prenly.domain.model

/** What the backend needs to validate one store purchase. */
sealed interface PurchaseValidationParams {
    /**
     * Shared by both purchase kinds, so callers can send either without casting.
     */
    val packageName: String
    val purchaseToken: String
    val productIds: List<String>
}

/** A one-time purchase of an issue; resourceId is the issue (publication) id. */
data class ProductPurchaseValidationParams(
    override val packageName: String,
    override val purchaseToken: String,
    override val productIds: List<String>,
    val resourceId: String,
) : PurchaseValidationParams

/**
 * A subscription purchase; unlike a product purchase it carries no resourceId.
 */
data class SubscriptionPurchaseValidationParams(
    override val packageName: String,
    override val purchaseToken: String,
    override val productIds: List<String>,
) : PurchaseValidationParams
