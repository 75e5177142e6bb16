package se.synenia.media.reader.billing.model

import kotlinx.serialization.Serializable

/** A purchase of an issue (resourceId) that the backend has yet to validate. */
@Serializable
data class PendingPurchaseValidation(val purchaseToken: String, val resourceId: String)
