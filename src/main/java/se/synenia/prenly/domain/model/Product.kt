package se.synenia.prenly.domain.model

/** The store product handed to a purchase flow: Play Billing's product details. */
typealias Product = com.android.billingclient.api.ProductDetails
