package se.synenia.media.reader.billing.model

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import se.synenia.prenly.domain.model.IssueIdentifier

/** A validated and finished store purchase of product, made for the issue it names. */
data class PurchaseResult(val product: ProductDetails, val purchase: Purchase, val issueIdentifier: IssueIdentifier)
