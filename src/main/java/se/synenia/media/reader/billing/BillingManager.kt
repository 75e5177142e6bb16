package se.synenia.media.reader.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

import se.synenia.media.reader.billing.model.PurchaseResult
import se.synenia.media.reader.billing.model.SubscriptionOffer
import se.synenia.prenly.domain.model.InAppProduct
import se.synenia.prenly.domain.model.IssueIdentifier

import unnamed.cu0
import unnamed.dl2
import unnamed.ef5
import unnamed.ht0
import unnamed.ih6
import unnamed.jt0
import unnamed.jw6
import unnamed.k40
import unnamed.mt0
import unnamed.rt0
import unnamed.su6
import unnamed.yk8

internal object ProcessOutstandingPurchasesAccumulator : k40<ArrayList<Purchase>, List<Purchase>> {
    override fun accept(result: ArrayList<Purchase>, items: List<Purchase>) {
        result.addAll(items)
    }
}

internal object ProcessOutstandingPurchasesIdentity : dl2<ArrayList<Purchase>, ArrayList<Purchase>> {
    override fun apply(it: ArrayList<Purchase>): ArrayList<Purchase> {
        return it
    }
}

internal object ProcessOutstandingPurchasesFlatten : dl2<ArrayList<Purchase>, Iterable<Purchase>> {
    override fun apply(it: ArrayList<Purchase>): Iterable<Purchase> {
        return it
    }
}

internal class ProcessOutstandingPurchaseFunction(
    private val products: List<InAppProduct>,
    private val manager: BillingManager
) : dl2<Purchase, cu0> {
    override fun apply(purchase: Purchase): cu0 {
        // Purchases whose products match no known in-app product are skipped with rt0.a rather
        // than validated or acknowledged.
        val product = products.firstOrNull { skuDetails: InAppProduct ->
            purchase.products.contains(skuDetails.productName)
        } ?: return rt0.a
        // Validation runs first and acknowledgement or consumption is chained after it, so a
        // purchase that fails validation is never acknowledged.
        return ht0.e(
            BillingManager.ValidatePurchaseSource(
                BillingManager.DefaultPurchaseValidationParamsSupplier(
                    purchase,
                    product
                )
            )
        )
            .h(ih6.b)
            .b(
                ht0.e(
                    BillingManager.AcknowledgeOrConsumePurchaseSource(
                        manager.client,
                        BillingManager.purchaseTypeToProductType(
                            product.purchaseType
                        ),
                        purchase
                    )
                )
            )
    }
}

internal class DefaultUpdatesDisposableFunction(
    private val purchases: List<Purchase>,
    private val manager: BillingManager
) : dl2<List<InAppProduct>, cu0> {
    override fun apply(products: List<InAppProduct>): cu0 {
        // With no known products nothing can be matched, so the whole batch is skipped.
        if (products.isEmpty()) {
            return rt0.a
        }
        // Only purchases with a matching product are kept. When several products match, the first
        // in the list wins.
        val pairs: MutableList<Pair<Purchase, InAppProduct>> = mutableListOf()
        for (purchase in purchases) {
            val product = products.firstOrNull { skuDetails: InAppProduct ->
                purchase.products.contains(skuDetails.productName)
            }
            if (product != null) {
                pairs.add(Pair(purchase, product))
            }
        }
        // Each purchase gets its own validate-then-acknowledge chain, and the chains are combined
        // into one result.
        return mt0(pairs.map { (first, second) ->
            jt0(
                1,
                ht0.e(
                    BillingManager.ValidatePurchaseSource(
                        BillingManager.DefaultPurchaseValidationParamsSupplier(
                            first,
                            second
                        )
                    )
                )
                    .h(ih6.b)
                    .b(
                        ht0.e(
                            BillingManager.AcknowledgeOrConsumePurchaseSource(
                                manager.client,
                                BillingManager.purchaseTypeToProductType(
                                    second.purchaseType
                                ),
                                first
                            )
                        )
                    ),
                yk8.h
            )
        }, 0)
    }
}

internal class InitiatePurchaseFlowPredicate(
    private val product: ProductDetails
) : ef5<PurchaseResult> {
    override fun test(it: PurchaseResult): Boolean {
        // A purchase result is accepted only if its purchase contains this flow's product ID,
        // which filters out updates for other products.
        return it.purchase.products.contains(product.productId)
    }
}

internal class InitiatePurchaseFlowFunction(
    private val product: ProductDetails,
    private val issueIdentifier: IssueIdentifier?,
    private val manager: BillingManager
) : dl2<Purchase, jw6<PurchaseResult>> {
    override fun apply(purchase: Purchase): jw6<PurchaseResult> {
        val supp = BillingManager.DefaultPurchaseValidationParamsSupplier(
            purchase,
            product,
            issueIdentifier
        )

        // The issue identifier is passed to validation and is also carried into the PurchaseResult
        // emitted after acknowledgement.
        return ht0.e(BillingManager.ValidatePurchaseSource(supp))
            .h(ih6.b)
            .b(
                ht0.e(
                    BillingManager.AcknowledgeOrConsumePurchaseSource(
                        manager.client,
                        product.productType,
                        purchase
                    )
                )
            )
            .d(su6(PurchaseResult(product, purchase, issueIdentifier), 1))
    }
}

internal object InitiatePurchaseFlowSelector : dl2<List<Purchase>, Iterable<Purchase>> {
    override fun apply(t: List<Purchase>): Iterable<Purchase> {
        return t
    }
}

internal object AppHasSubscriptions : dl2<List<InAppProduct>, Boolean> {
    override fun apply(inAppProducts: List<InAppProduct>): Boolean {
        // The check is true as soon as one product maps to the SUBS product type; an empty list
        // gives false.
        return inAppProducts.any { BillingManager.purchaseTypeToProductType(it.purchaseType) == BillingClient.ProductType.SUBS }
    }
}

internal object QueryAvailableSubscriptionDetailsMapper :
    dl2<List<ProductDetails>, List<SubscriptionOffer>> {
    override fun apply(products: List<ProductDetails>): List<SubscriptionOffer> {
        val mapped = mutableListOf<SubscriptionOffer>()
        for (product in products) {
            // One offer per base plan, preferring a complex one.
            product.subscriptionOfferDetails
                ?.filter { offer: ProductDetails.SubscriptionOfferDetails ->
                    offer.pricingPhases.pricingPhaseList.any {
                        it.isPerpetual
                    }
                }
                ?.groupBy { it.basePlanId }
                ?.map {
                    SubscriptionOffer(
                        product,
                        it.value.firstOrNull { it.isComplex } ?: it.value.last()
                    )
                }?.let { mapped.addAll(it) }
        }

        return mapped
    }
}
