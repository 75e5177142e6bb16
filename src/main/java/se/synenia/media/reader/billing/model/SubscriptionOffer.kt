package se.synenia.media.reader.billing.model

import com.android.billingclient.api.ProductDetails

/** One subscription offer (a base plan, with or without an introductory phase) of a product. */
data class SubscriptionOffer(val product: ProductDetails, val offer: ProductDetails.SubscriptionOfferDetails)
