/*
 * Links the app's configured in-app products to the Play Billing client. It queries product
 * details and owned purchases, launches purchase flows, and sends each purchase to the server for
 * validation before acknowledging or consuming it. BillingManager is a replaceable singleton that
 * owns a lazily built client, a ConnectionEnsurer and an UpdateListenerDelegate; a running flow
 * swaps that delegate's listener so it can capture its own results. Query and purchase paths start
 * from the first configuration emission of in-app products and wait on the connection. Purchase
 * chains always validate first and only then acknowledge or consume, and the top-level function
 * classes build these chains for flows, outstanding purchases and background updates.
 */
package se.synenia.media.reader.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.billing.exception.PurchaseValidationException
import se.synenia.media.reader.billing.model.PendingPurchaseValidation
import se.synenia.media.reader.billing.model.PurchaseResult
import se.synenia.media.reader.billing.model.SubscriptionOffer
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler
import se.synenia.media.reader.reporting.Crashlytics
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.InAppProduct
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.ProductPurchaseValidationParams
import se.synenia.prenly.domain.model.PurchaseValidationParams
import se.synenia.prenly.domain.model.SubscriptionPurchaseValidationParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.CompletableOnSubscribe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableConverter
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiConsumer
import io.reactivex.rxjava3.functions.Cancellable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import unnamed.Logger as AppLog

/**
 * Collect step for processOutstandingPurchases. Each list emitted by the in-app and subscription
 * queries is appended to one ArrayList, so queries returning 2 and 1 purchases give one list of 3.
 */
internal object ProcessOutstandingPurchasesAccumulator : BiConsumer<ArrayList<Purchase>, List<Purchase>> {
    override fun accept(result: ArrayList<Purchase>, items: List<Purchase>) {
        result.addAll(items)
    }
}

/**
 * Identity mapping that lets flattenAsObservable emit the collected purchases one at a time.
 */
internal object ProcessOutstandingPurchasesFlatten : Function<ArrayList<Purchase>, Iterable<Purchase>> {
    override fun apply(it: ArrayList<Purchase>): Iterable<Purchase> {
        return it
    }
}

/**
 * Chain for one purchase found by processOutstandingPurchases. It is built from an InAppProduct,
 * so a consumable's publication id is looked up from pending validations saved by an earlier
 * failed attempt. Unlike the background chain, errors are not swallowed here; the caller's
 * concatMapCompletableDelayError reports them after every purchase has been tried.
 */
internal class ProcessOutstandingPurchaseFunction(
    private val products: List<InAppProduct>,
    private val manager: BillingManager
) : Function<Purchase, Completable> {
    override fun apply(purchase: Purchase): Completable {
        // Purchases whose products match no known in-app product are skipped rather than
        // validated or acknowledged.
        val product = products.firstOrNull { skuDetails: InAppProduct ->
            purchase.products.contains(skuDetails.productName)
        } ?: return Completable.complete()
        // If validation fails, andThen never subscribes the acknowledge source, so the purchase
        // stays unacknowledged. The product type comes from the configured purchaseType:
        // "subscription" leads to an acknowledge, and any other value leads to a consume.
        return Completable.create(
            BillingManager.ValidatePurchaseSource(
                BillingManager.DefaultPurchaseValidationParamsSupplier(
                    purchase,
                    product
                )
            )
        )
            .observeOn(Schedulers.io())
            .andThen(
                Completable.create(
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

/**
 * Handles one batch of purchase updates that arrives outside a launched flow. Each purchase is
 * paired with the first configured product whose productName appears in the purchase's products,
 * and purchases with no match are dropped.
 */
internal class DefaultUpdatesDisposableFunction(
    private val purchases: List<Purchase>,
    private val manager: BillingManager
) : Function<List<InAppProduct>, Completable> {
    override fun apply(products: List<InAppProduct>): Completable {
        // With no configured products nothing can match, so the batch completes and nothing is
        // validated.
        if (products.isEmpty()) {
            return Completable.complete()
        }
        // Example: purchases P1 for "a" and P2 for "z", with products "a" and "b", give the single
        // pair (P1, a).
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
        // into one result; a failed chain ends on its own without stopping the others.
        return Completable.merge(pairs.map { (first, second) ->
                Completable.create(
                    BillingManager.ValidatePurchaseSource(
                        BillingManager.DefaultPurchaseValidationParamsSupplier(
                            first,
                            second
                        )
                    )
                )
                    .observeOn(Schedulers.io())
                    .andThen(
                        Completable.create(
                            BillingManager.AcknowledgeOrConsumePurchaseSource(
                                manager.client,
                                BillingManager.purchaseTypeToProductType(
                                    second.purchaseType
                                ),
                                first
                            )
                        )
                    )
                    .onErrorComplete()
        })
    }
}

/**
 * Keeps only results whose purchase includes the flow's product id. In initiatePurchaseFlow,
 * firstOrError fails with NoSuchElementException if nothing passes.
 */
internal class InitiatePurchaseFlowPredicate(
    private val product: ProductDetails
) : Predicate<PurchaseResult> {
    override fun test(it: PurchaseResult): Boolean {
        return it.purchase.products.contains(product.productId)
    }
}

/**
 * Processes one purchase returned by a launched flow. The params use the ProductDetails and the
 * IssueIdentifier, so a consumable's publication id is the issue id. Acknowledge or consume uses
 * the product's own productType. The PurchaseResult is emitted only after both steps complete; any
 * error ends the Single without a result.
 */
internal class InitiatePurchaseFlowFunction(
    private val product: ProductDetails,
    private val issueIdentifier: IssueIdentifier,
    private val manager: BillingManager
) : Function<Purchase, Single<PurchaseResult>> {
    override fun apply(purchase: Purchase): Single<PurchaseResult> {
        val supp = BillingManager.DefaultPurchaseValidationParamsSupplier(
            purchase,
            product,
            issueIdentifier
        )

        return Completable.create(BillingManager.ValidatePurchaseSource(supp))
            .observeOn(Schedulers.io())
            .andThen(
                Completable.create(
                    BillingManager.AcknowledgeOrConsumePurchaseSource(
                        manager.client,
                        product.productType,
                        purchase
                    )
                )
            )
            .andThen(Single.just(PurchaseResult(product, purchase, issueIdentifier)))
    }
}

/**
 * Identity mapping that lets flattenAsObservable emit each purchase of the flow separately.
 */
internal object InitiatePurchaseFlowSelector : Function<List<Purchase>, Iterable<Purchase>> {
    override fun apply(t: List<Purchase>): Iterable<Purchase> {
        return t
    }
}

/**
 * True when at least one configured product maps to "subs". An empty list gives false.
 */
internal object AppHasSubscriptions : Function<List<InAppProduct>, Boolean> {
    override fun apply(inAppProducts: List<InAppProduct>): Boolean {
        return inAppProducts.any { BillingManager.purchaseTypeToProductType(it.purchaseType) == BillingClient.ProductType.SUBS }
    }
}

/**
 * Turns subscription product details into one SubscriptionOffer per base plan, keeping the order
 * of products and base plans.
 */
internal object QueryAvailableSubscriptionDetailsMapper :
    Function<List<ProductDetails>, List<SubscriptionOffer>> {
    override fun apply(products: List<ProductDetails>): List<SubscriptionOffer> {
        val mapped = mutableListOf<SubscriptionOffer>()
        // Offers are first filtered to those with an infinite-recurring phase, so a product whose
        // offers all lack one adds nothing. A product with null offer details is skipped through
        // the safe calls.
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
                    // Example: base plan "m" has offers [intro plus base, 2 phases] and [base
                    // only, 1 phase], so the two-phase offer is chosen. If every offer has one
                    // phase, the group's last offer is used.
                    SubscriptionOffer(
                        product,
                        it.value.firstOrNull { it.isComplex } ?: it.value.last()
                    )
                }?.let { mapped.addAll(it) }
        }

        return mapped
    }
}

/** A pricing phase that repeats without end (the base plan's own price). */
private val ProductDetails.PricingPhase.isPerpetual: Boolean
    get() = recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING

/** An offer with more than its base plan's phase (an introductory or trial phase). */
private val ProductDetails.SubscriptionOfferDetails.isComplex: Boolean
    get() = pricingPhases.pricingPhaseList.size > 1

/**
 * The constructor is private, so managers come from instance. Construction runs init, which starts
 * listening for purchase updates at once, while the client is built only on its first read.
 */
internal class BillingManager private constructor() {

    /**
     * Called inside ValidatePurchaseSource.run. An IllegalArgumentException thrown here is also
     * recorded before the validation fails.
     */
    interface PurchaseValidationParamsSupplier {
        @Throws(IllegalArgumentException::class)
        operator fun invoke(): PurchaseValidationParams
    }

    /**
     * Takes the first configuration emission and keeps the productName of each product that is
     * active, maps to the given product type and lists the issue's title id. Null names are
     * dropped. Example: for "subs", an active subscription for the title is kept, while an
     * inactive one or an in-app one for the same title is not.
     */
    class ConfigActiveTitleProductIdsConverter(
        private val productType: String,
        private val issueIdentifier: IssueIdentifier
    ) : ObservableConverter<List<InAppProduct>, Single<List<String>>> {
        override fun apply(upstream: Observable<List<InAppProduct>>): Single<List<String>> {
            val productIds = upstream.map(Function<List<InAppProduct>, List<String>> { inAppProducts ->
                inAppProducts
                    .asSequence()
                    .filter { product: InAppProduct ->
                        product.active
                                && purchaseTypeToProductType(
                            product.purchaseType
                        ) == productType && product.titleIds.contains(issueIdentifier.titleId)
                    }
                    .mapNotNull(InAppProduct::productName)
                    .toList()
            })
            // If the configuration stream completes without emitting, the Single fails with
            // NoSuchElementException.
            return productIds.firstOrError()
        }
    }

    /**
     * A common source of query purchases. The product type to query is defined by subclasses.
     * This class handles errors caused by bad or absent responses and emits whatever purchases provided.
     */
    abstract class QueryPurchasesSource(
        val client: BillingClient,
        private val productType: String,
    ) : SingleOnSubscribe<List<Purchase>>, PurchasesResponseListener {
        /**
         * Set in subscribe before the query starts, so the response callback can reach it. Once
         * the subscriber has disposed, validOrNull drops the response.
         */
        private var emitter: SingleEmitter<List<Purchase>>? = null

        /**
         * When result.isOK holds, the purchases are passed on unchanged; otherwise the Single
         * fails with the exception built from the result.
         */
        override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
            val emitter = validOrNull(emitter) ?: return
            if (result.isOK) {
                emitter.onSuccess(purchases)
            } else {
                emitter.onError(result.asException())
            }
        }

        override fun subscribe(emitter: SingleEmitter<List<Purchase>>) {
            this.emitter = emitter
            val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
            client.queryPurchasesAsync(params, this)
        }
    }

    /**
     * Sources related to available consumable and subscription products for specific title.
     * This class handles errors caused by bad or absent responses and emits whatever product details provided.
     */
    class QueryProductDetailsSource(
        private val client: BillingClient,
        private val productType: String,
        private val productIds: List<String>,
    ) :
        SingleOnSubscribe<List<ProductDetails>>,
        ProductDetailsResponseListener {
        private var emitter: SingleEmitter<List<ProductDetails>>? = null
        override fun onProductDetailsResponse(
            result: BillingResult,
            products: List<ProductDetails>,
        ) {
            // A response that arrives after disposal is ignored.
            val emitter = validOrNull(emitter) ?: return
            if (result.isOK) {
                emitter.onSuccess(products)
            } else {
                emitter.onError(result.asException())
            }
        }

        /**
         * Every id is sent with the same product type. An empty id list throws, and since
         * subscribe throws, the Single fails with that exception.
         */
        override fun subscribe(emitter: SingleEmitter<List<ProductDetails>>) {
            this.emitter = emitter
            // One Product entry per id, and all entries share the same productType string.
            val products = productIds.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build()
            }
            val query = QueryProductDetailsParams.newBuilder().setProductList(products).build()
            client.queryProductDetailsAsync(query, this)
        }
    }

    /**
     * Source for active subscriptions for the user
     * This class handles errors caused by bad or absent responses and emits whatever purchases provided.
     */
    internal class QuerySubscriptionsSource(
        client: BillingClient,
    )
        : QueryPurchasesSource(client, "subs") {
        /**
         * Checks that subscriptions are supported before the query runs. When the client is
         * disconnected or subscriptions are not supported, the emitter gets an error and no query
         * is made.
         */
        override fun subscribe(emitter: SingleEmitter<List<Purchase>>) {
            // The feature check runs at each subscription, so a client that loses subscription
            // support fails later queries without calling queryPurchasesAsync.
            val result = client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            if (result.isOK) {
                super.subscribe(emitter)
            } else {
                emitter.onError(result.asException())
            }
        }
    }

    /**
     * Source for non-consumed in-app products.
     * This class handles errors caused by bad or absent responses and emits whatever purchases provided.
     */
    internal class QueryNonConsumedPurchasesSource(
        client: BillingClient,
    )
        : QueryPurchasesSource(client, "inapp")

    /**
     * Completes once a purchase has been consumed (in-app) or acknowledged (subscription). Both
     * listener callbacks end in processResult, so either client call reports through the same
     * emitter.
     */
    internal class AcknowledgeOrConsumePurchaseSource(
        private val client: BillingClient,
        private val productType: String,
        private val purchase: Purchase,
    ) : CompletableOnSubscribe,
        AcknowledgePurchaseResponseListener,
        ConsumeResponseListener {
        private var emitter: CompletableEmitter? = null

        private fun processResult(result: BillingResult) {
            val emitter = validOrNull(emitter) ?: return
            if (result.isOK) {
                emitter.onComplete()
            } else {
                emitter.onError(result.asException())
            }
        }

        override fun onAcknowledgePurchaseResponse(result: BillingResult) {
            processResult(result)
        }

        /**
         * The returned token is not used; only the result decides completion.
         */
        override fun onConsumeResponse(result: BillingResult, token: String) {
            processResult(result)
        }

        override fun subscribe(emitter: CompletableEmitter) {
            // An already acknowledged purchase needs no client call and completes at once, for
            // either product type.
            if (purchase.isAcknowledged) {
                emitter.onComplete()
                return
            }
            // For example, a PENDING purchase fails here, so no consume or acknowledge is sent for
            // it.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                emitter.onError(
                    IllegalStateException(
                        "Cannot acknowledge purchase in state[" + purchase.purchaseState + "]"
                    )
                )
                return
            }

            // The emitter is stored only when a client call will report back through a listener.
            this.emitter = emitter
            // "inapp" and "subs" are the values of BillingClient.ProductType; any other string
            // fails without a client call.
            when (productType) {
                "inapp" -> {
                    val purchaseToken = purchase.purchaseToken
                    val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                    client.consumeAsync(consumeParams, this)
                }
                "subs" -> {
                    val purchaseToken = purchase.purchaseToken
                    val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
                    client.acknowledgePurchase(acknowledgeParams, this)
                }
                else -> {
                    emitter.onError(
                        UnsupportedOperationException(
                            "Product type not handled: $productType"
                        )
                    )
                }
            }
        }
    }

    /**
     * A source to purchase has been done and purchases need to be validated.
     * This source does not take into account users purchase state of the purchase itself
     */
    internal class ValidatePurchaseSource constructor(
        private val paramsSupplier: PurchaseValidationParamsSupplier,
    ) : CompletableOnSubscribe, Runnable {
        /**
         * Stored in subscribe and read back in run; a run that starts after disposal returns
         * without sending the request.
         */
        private var emitter: CompletableEmitter? = null

        /**
         * Hands this Runnable to ApiRequestHandler.postRequest, and the validation request is sent
         * when run is invoked.
         */
        override fun subscribe(emitter: CompletableEmitter) {
            this.emitter = emitter
            ApiRequestHandler.postRequest(this)
        }

        /**
         * Only product (consumable) params carry a resource id. Subscription params give null, so
         * their retry bookkeeping is skipped.
         */
        private fun getResourceId(params: PurchaseValidationParams): String? {
            return (params as? ProductPurchaseValidationParams)?.resourceId
        }

        /**
         * Removes the stored (token, resource id) entry. Preference errors are swallowed so they
         * cannot change the result already sent to the subscriber.
         */
        private fun removeRetryResourceId(params: PurchaseValidationParams) {
            val resourceId = getResourceId(params) ?: return
            try {
                Preferences.removePendingPurchaseValidations(
                    PendingPurchaseValidation(params.purchaseToken, resourceId)
                )
            } catch (e: Exception) {
                // ignored
            }
        }

        /**
         * Stores the entry that resolvePendingValidationResourceId later reads, which lets
         * processOutstandingPurchases rebuild consumable params for the same token.
         */
        private fun saveRetryResourceId(params: PurchaseValidationParams) {
            val resourceId = getResourceId(params) ?: return
            try {
                Preferences.addPendingPurchaseValidations(
                    PendingPurchaseValidation(params.purchaseToken, resourceId)
                )
            } catch (e: Exception) {
                // ignored
            }
        }

        /**
         * Cases: a success response completes and removes the entry. A
         * PurchaseValidationFailedError fails and removes it. Any other error response fails and
         * saves it. An exception after params were built fails and removes it. If the supplier
         * itself throws, params stay null and the preferences are left untouched.
         */
        override fun run() {
            val emitter = validOrNull(this.emitter) ?: return
            var params: PurchaseValidationParams? = null
            var shouldRetryValidation = false
            try {
                // For a consumable with no publication id the supplier throws
                // IllegalArgumentException before any request is made.
                params = paramsSupplier()
                val response = RepositoryFactory.obtainRepo().validatePurchase(params)
                if (response.indicatesSuccess()) {
                    emitter.onComplete()
                } else {
                    val exception = PurchaseValidationException(
                        "Failed to validate purchase: ${response.error}", response.error
                    )
                    emitter.onError(exception)
                    shouldRetryValidation = response.error !is HttpError.PurchaseValidationFailedError
                }
            } catch (e: Exception) {
                // Only argument errors, such as a missing publication id, are recorded; other
                // exceptions reach only the subscriber.
                if (e is IllegalArgumentException) {
                    Crashlytics.recordException(e)
                }
                val exception = PurchaseValidationException("Failed to validate purchase: ${e.message}", e)
                emitter.onError(exception)
            } finally {
                // Only failures other than a rejected validation are kept for a later retry
                val validatedParams = params
                if (validatedParams != null) {
                    if (shouldRetryValidation) {
                        saveRetryResourceId(validatedParams)
                    } else {
                        removeRetryResourceId(validatedParams)
                    }
                }
            }
        }
    }

    /**
     * Source, which used as delegate for proxying purchase flow callbacks.
     * It subscribes to [PurchasesUpdatedListener] callbacks, filters out purchases,
     * that were requested within this launched flow and passes them to [SingleEmitter.onSuccess].
     * All other purchases are proxied to a provided [defaultListener]
     * Default listener could be null.
     */
    class LaunchBillingFlowSource constructor(
        private val client: BillingClient,
        private val listenerDelegate: UpdateListenerDelegate,
        private val activity: Activity,
        private val product: ProductDetails,
        private val offerToken: String?,
    ) : SingleOnSubscribe<List<Purchase>>, PurchasesUpdatedListener, Cancellable {
        /**
         * Set in subscribe. A Single emitter accepts only one terminal signal, so later updates
         * can no longer change this flow's result.
         */
        private var emitter: SingleEmitter<List<Purchase>>? = null
        /**
         * The listener that was active before this flow began. Non-matching purchases are
         * forwarded to it, and cancel puts it back.
         */
        private var defaultListener: PurchasesUpdatedListener? = null

        /**
         * Example: an OK update with [X purchased for this product, Y pending] makes the Single
         * succeed with [X] and forwards [Y] to the previous listener. A non-OK result or an empty
         * list fails the Single and forwards nothing.
         */
        override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
            val emitter = validOrNull(
                emitter
            )
            if (result.isOK) {
                if (purchases.isNullOrEmpty()) {
                    emitter?.onError(IllegalStateException("No purchases received in Billing flow"))
                    return
                }
            } else {
                emitter?.onError(result.asException())
                return
            }
            val groups = purchases.groupBy {
                it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.contains(product.productId)
            }
            val relevantPurchases = groups[true]
            if (!relevantPurchases.isNullOrEmpty()) {
                emitter?.onSuccess(relevantPurchases)
            } else {
                emitter?.onError(IllegalStateException("No relevant purchases received in Billing flow"))
            }
            // Forwarding happens even when no purchase matched and the Single has already failed.
            groups[false]?.takeIf(List<Purchase>::isNotEmpty)
                ?.let {
                    try {
                        defaultListener?.onPurchasesUpdated(result, it.toList())
                    } catch (e: Exception) {
                        AppLog.error(e)
                    }
                }
        }

        override fun subscribe(emitter: SingleEmitter<List<Purchase>>) {
            this.emitter = emitter
            // From here on, every update from the client reaches this source instead of the
            // previous listener.
            defaultListener = listenerDelegate.swapListener(this)
            // Single.create calls the cancellable when the emitter terminates or is disposed, so
            // the previous listener is restored after success, error or disposal alike.
            emitter.setCancellable(this)

            val productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            val product = this.product
            productBuilder.setProductDetails(product)
            // Subscriptions must carry the offer token passed in; the builder refuses them
            // without one.
            if (!offerToken.isNullOrEmpty()) {
                val selectedOfferToken = this.offerToken
                productBuilder.setOfferToken(selectedOfferToken)
            }
            val productParamsList = listOf(productBuilder.build())
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productParamsList)
                .build()
            val result = client.launchBillingFlow(activity, flowParams)
            if (!result.isOK) {
                // An exception thrown from subscribe becomes the Single's error, which also
                // triggers cancel and restores the listener.
                throw result.asException()
            }
        }

        override fun cancel() {
            listenerDelegate.swapListener(defaultListener)
        }
    }

    /**
     * Default purchase validation params supplier, used both for in app and subscriptions
     */
    class DefaultPurchaseValidationParamsSupplier private constructor(
        private val purchase: Purchase,
        private val isConsumable: Boolean,
        private val publicationIdSupplier: () -> String?,
    ) : PurchaseValidationParamsSupplier {

        /**
         * Constructor for a launched flow: the publication id is the issue's issueId, and the
         * purchase counts as consumable unless productType is "subs".
         */
        constructor(
            purchase: Purchase,
            product: ProductDetails,
            issueIdentifier: IssueIdentifier,
        ) : this(purchase, product.isConsumable(), issueIdentifier::issueId)

        /**
         * Constructor for a configured product: the publication id is looked up only when invoke
         * runs, by purchase token, and is null if no earlier attempt stored one.
         */
        constructor(
            purchase: Purchase,
            product: InAppProduct,
        ) : this(purchase, product.isConsumable(), { resolvePendingValidationResourceId(purchase.purchaseToken) })

        @Throws(IllegalArgumentException::class)
        override fun invoke(): PurchaseValidationParams {
            // Example: an in-app purchase with no stored resource id throws here, while a
            // subscription never needs a publication id.
            return if (isConsumable) {
                ProductPurchaseValidationParams(
                    purchase.packageName,
                    purchase.purchaseToken,
                    purchase.products,
                    publicationIdSupplier() ?: throw IllegalArgumentException("Consumable purchase requires publication id")
                )
            } else {
                SubscriptionPurchaseValidationParams(
                    purchase.packageName,
                    purchase.purchaseToken,
                    purchase.products
                )
            }
        }
    }

    /**
     * The client is built with this object as its only listener, so changing the listener behind
     * it is how a launched flow intercepts updates without rebuilding the client.
     */
    internal class UpdateListenerDelegate constructor(
        defaultListener: PurchasesUpdatedListener,
    ) : PurchasesUpdatedListener {

        /**
         * Starts with the default listener. getAndSet swaps it and returns the old one in a single
         * atomic step.
         */
        private val listener = AtomicReference<PurchasesUpdatedListener?>(defaultListener)

        override fun onPurchasesUpdated(
            result: BillingResult,
            purchases: List<Purchase>?,
        ) {
            // An exception from the current listener is logged and does not reach the billing
            // client.
            try {
                listener.get()?.onPurchasesUpdated(result, purchases)
            } catch (ex: Exception) {
                AppLog.error(ex)
            }
        }

        /**
         * Returns the replaced listener so the caller can restore it later. Passing null stops all
         * forwarding.
         */
        fun swapListener(listener: PurchasesUpdatedListener?): PurchasesUpdatedListener? {
            return this.listener.getAndSet(listener)
        }
    }

    // Emits only purchases that reached the purchased state
    class DefaultPurchasesUpdatedListener : ObservableOnSubscribe<List<Purchase>>, PurchasesUpdatedListener {

        /**
         * Holds the emitter of the latest subscriber; the subscription made in init sets it.
         */
        private var emitter: ObservableEmitter<List<Purchase>>? = null

        /**
         * Updates that arrive before subscription, after disposal, or with a non-OK result are
         * dropped. For example, [PURCHASED, PENDING] emits [PURCHASED], and a list with no
         * purchased items emits nothing.
         */
        override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
            val emitter = validOrNull(emitter) ?: return
            if (!result.isOK) return

            val relevantPurchases = purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            if (!relevantPurchases.isNullOrEmpty()) {
                emitter.onNext(relevantPurchases)
            }
        }

        override fun subscribe(emitter: ObservableEmitter<List<Purchase>>) {
            this.emitter = emitter
        }
    }

    /**
     * The background processing subscription created in init; release disposes it.
     */
    private var defaultUpdatesDisposable: Disposable? = null
    /**
     * Built on the first read of client and never before. A null application context makes that
     * first read throw.
     */
    private val clientDelegate = lazy<BillingClient> {
        val context = SyneniaReaderApplication.getContext()
        if (context == null) {
            throw IllegalArgumentException("Please provide a valid Context.")
        }
        // listenerDelegate is declared below, but the lazy body runs only after construction, so
        // the field is already set here.
        BillingClient.newBuilder(context)
            .setListener(listenerDelegate)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }
    /**
     * Each read goes through the lazy delegate, and the first read builds the client.
     */
    val client: BillingClient
        get() = clientDelegate.value

    private val defaultPurchasesUpdatedListener = DefaultPurchasesUpdatedListener()
    private val listenerDelegate = UpdateListenerDelegate(defaultPurchasesUpdatedListener)
    /**
     * Set and cleared only by initiatePurchaseFlow.
     */
    private val purchaseInProgress = AtomicBoolean(false)

    val isPurchaseInProgress: Boolean
        get() = purchaseInProgress.get()

    /**
     * One ensurer per manager, so every operation shares its queue of emitters waiting for a
     * connection.
     */
    private val connectionEnsurer by lazy { ConnectionEnsurer(client) }


    fun appHasSubscriptions(): Single<Boolean> {
        // Reads the configuration without connecting to the billing client.
        val hasSubscriptions = ConfigurationRepositoryFactory.getRepo().inAppProducts
            .map(AppHasSubscriptions)
        return hasSubscriptions.firstOrError().subscribeOn(Schedulers.io())
    }


    /**
     * Launches the billing flow for the given product, validates and acknowledges the purchases
     * it produces and emits the first one that belongs to the product.
     * [isPurchaseInProgress] is true while the flow is subscribed.
     */
    fun initiatePurchaseFlow(
        activity: Activity,
        issueIdentifier: IssueIdentifier,
        product: ProductDetails,
        offerToken: String?,
    ): Single<PurchaseResult> {
        // The connection wait is subscribed on the computation scheduler. The billing flow is
        // subscribed on the Android main thread, and only after the connection completes.
        val connection = Completable.create(connectionEnsurer).subscribeOn(Schedulers.computation())
        val source = LaunchBillingFlowSource(
            client,
            listenerDelegate,
            activity,
            product,
            offerToken
        )
        val billingFlow = Single.create(source)
        val mainThread = AndroidSchedulers.mainThread()
        val flowPurchases = connection.andThen(billingFlow.subscribeOn(mainThread))
        // A flow can return several purchases. Each is validated and then acknowledged or
        // consumed, one at a time in order. A failure is reported only after the remaining
        // purchases have been processed.
        val purchases = flowPurchases.flattenAsObservable(InitiatePurchaseFlowSelector)
        val processedPurchases = purchases
            .concatMapSingleDelayError(InitiatePurchaseFlowFunction(product, issueIdentifier, this))
            .filter(InitiatePurchaseFlowPredicate(product))
        // Ends at the first processed result that matches, disposing whatever is still in
        // progress.
        val firstPurchase = processedPurchases.firstOrError()
        // The in-progress flag is raised as soon as subscription happens, before any purchase
        // arrives.
        val trackedPurchase = firstPurchase.doOnSubscribe { purchaseInProgress.set(true) }
        // doFinally clears the flag on success, on error and on disposal.
        return trackedPurchase.doFinally { purchaseInProgress.set(false) }
    }

    /**
     * Re-checks owned purchases: it connects, queries in-app purchases and then subscriptions, and
     * runs each purchase through ProcessOutstandingPurchaseFunction in order.
     */
    fun processOutstandingPurchases(): Completable {
        val products = ConfigurationRepositoryFactory.getRepo().inAppProducts
        val mapper = Function { inAppProducts: List<InAppProduct> ->
            if (inAppProducts.isEmpty()) {
                Completable.complete()
            } else {
                val connection = Completable.create(connectionEnsurer)
                val nonConsumed = Single.create(QueryNonConsumedPurchasesSource(client))
                val noPurchases = emptyList<Purchase>()
                // A failing query becomes an empty list, so the other query still runs.
                val safeNonConsumed = nonConsumed.onErrorReturnItem(noPurchases)
                val subscriptions = Single.create(QuerySubscriptionsSource(client))
                // Single.concat queries in-app purchases first and subscriptions second.
                val purchaseLists = Single.concat(safeNonConsumed, subscriptions.onErrorReturnItem(noPurchases))
                val allPurchases = connection.andThen(
                    purchaseLists.collect({ ArrayList<Purchase>() }, ProcessOutstandingPurchasesAccumulator)
                )
                allPurchases.flattenAsObservable(ProcessOutstandingPurchasesFlatten)
                    .concatMapCompletableDelayError(ProcessOutstandingPurchaseFunction(inAppProducts, this))
            }
        }
        // Only the first configuration emission is used; an empty configuration stream fails with
        // NoSuchElementException.
        return products.firstOrError().flatMapCompletable(mapper)
            .subscribeOn(Schedulers.computation())
    }

    /**
     * Looks up details of the active in-app products of the issue's title.
     * Emits an empty list when the configuration has no such products.
     *
     * @param issueIdentifier needed to determine the wanted title
     */
    fun queryAvailableConsumableDetails(issueIdentifier: IssueIdentifier): Single<List<ProductDetails>> {
        val products = ConfigurationRepositoryFactory.getRepo().inAppProducts
        val converter = ConfigActiveTitleProductIdsConverter("inapp", issueIdentifier)
        val productIds = converter.apply(products)
        // An empty id list returns an empty result without connecting, which keeps
        // QueryProductDetailsSource from receiving an empty list.
        val mapper = Function { ids: List<String> ->
            if (ids.isEmpty()) {
                Single.just(emptyList<ProductDetails>())
            } else {
                Completable.create(connectionEnsurer)
                    .andThen(Single.create(QueryProductDetailsSource(client, "inapp", ids)))
            }
        }
        return productIds.flatMap(mapper)
    }

    fun queryAvailableSubscriptionDetails(issueIdentifier: IssueIdentifier): Single<List<SubscriptionOffer>> {
        val products = ConfigurationRepositoryFactory.getRepo().inAppProducts
        val converter = ConfigActiveTitleProductIdsConverter("subs", issueIdentifier)
        val productIds = converter.apply(products)
        val mapper = Function { ids: List<String> ->
            if (ids.isEmpty()) {
                // The empty list passes through QueryAvailableSubscriptionDetailsMapper and
                // becomes an empty list of offers.
                Single.just(emptyList<ProductDetails>())
            } else {
                Completable.create(connectionEnsurer)
                    .andThen(Single.create(QueryProductDetailsSource(client, "subs", ids)))
                    .map(Function<List<ProductDetails>, List<ProductDetails>> { details ->
                        details.filter { it.subscriptionOfferDetails != null }
                    })
            }
        }
        return productIds.flatMap(mapper).map(QueryAvailableSubscriptionDetailsMapper)
    }

    /**
     * Ends the billing connection and stops listening for purchase updates.
     */
    fun release() {
        // Checking isInitialized first keeps release() from creating a client just to close it.
        // Once the client is closed, later calls do nothing.
        if (clientDelegate.isInitialized() && client.connectionState != BillingClient.ConnectionState.CLOSED) {
            // After this call the connection state is CLOSED, so isReleased reports the manager as
            // released and instance builds a new one.
            client.endConnection()
            defaultUpdatesDisposable?.dispose()
        }
    }

    /**
     * Set up once per manager. Every purchase update that reaches the default listener is
     * validated and then acknowledged or consumed. Each update batch goes through flatMap, while
     * the purchases inside one batch are validated side by side.
     */
    init {
        // Subscribing sets the default listener's emitter, which is what turns on the flow of
        // background updates.
        val purchaseUpdates = Observable.create(defaultPurchasesUpdatedListener).subscribeOn(Schedulers.io())
        val mapper = Function { purchases: List<Purchase> ->
            // Validate and acknowledge whatever the user buys outside of a launched flow
            val products = ConfigurationRepositoryFactory.getRepo().inAppProducts
            // The configuration is read again for each batch, using its first emission.
            products.firstOrError().flatMapCompletable(DefaultUpdatesDisposableFunction(purchases, this))
        }
        // Errors that reach the end are only logged; the disposable is kept for release().
        val purchaseProcessing = purchaseUpdates.flatMapCompletable(mapper)
        defaultUpdatesDisposable = purchaseProcessing.subscribe({}, { AppLog.error(it) })
    }

    companion object {

        const val MANAGE_SUBSCRIPTIONS_URL =
            "https://play.google.com/store/account/subscriptions"

        /**
         * Holds the current manager. It is replaced once isReleased reports it released.
         */
        private val instanceHolder =
            AtomicReference<BillingManager?>(null)

        @JvmStatic
        val instance: BillingManager
            get() {
                // Returns the current manager while it is not released. Otherwise it builds a new
                // one and installs it with compareAndSet. If another thread replaces the holder
                // first, the inner loop exits and the outer loop returns that thread's manager.
                while (true) {
                    val manager = instanceHolder.get()
                    if (!isReleased(manager)) {
                        return manager!!
                    }
                    val newManager = BillingManager()
                    do {
                        if (instanceHolder.compareAndSet(manager, newManager)) {
                            return newManager
                        }
                    } while (instanceHolder.get() === manager)
                }
            }

        /**
         * "subscription" maps to "subs"; null or any other value maps to "inapp".
         */
        fun purchaseTypeToProductType(purchaseType: String?): String {
            return if (purchaseType == "subscription") "subs"
            else "inapp"
        }

        /**
         * Finds the resource id stored by saveRetryResourceId for this token. The first match
         * wins, and it returns null when nothing was stored.
         */
        private fun resolvePendingValidationResourceId(purchaseToken: String): String? {
            val pendingValidations = Preferences.getPendingPurchaseValidations()
            return pendingValidations
                .firstOrNull { item -> item.purchaseToken == purchaseToken }
                ?.resourceId
        }

        /**
         * A disposed emitter counts as absent, so billing callbacks that arrive late are dropped.
         */
        private fun validOrNull(emitter: CompletableEmitter?): CompletableEmitter? =
            if (emitter != null && !emitter.isDisposed) emitter else null

        private fun <T : Any> validOrNull(emitter: ObservableEmitter<T>?): ObservableEmitter<T>? =
            if (emitter != null && !emitter.isDisposed) emitter else null

        private fun <T : Any> validOrNull(emitter: SingleEmitter<T>?): SingleEmitter<T>? =
            if (emitter != null && !emitter.isDisposed) emitter else null

        /**
         * A manager counts as released when none exists, or when its client was created and has
         * been closed, the state release() leaves it in. A manager whose client was never created
         * is still usable.
         */
        private fun isReleased(manager: BillingManager?) = manager == null
                || manager.clientDelegate.isInitialized() && (manager
            .client).connectionState == BillingClient.ConnectionState.CLOSED

        /**
         * Any type other than "subs", including null, counts as consumable.
         */
        private fun isConsumableProductType(productType: String?) = productType != "subs"

        private fun InAppProduct.isConsumable() = isConsumableProductType(purchaseTypeToProductType(purchaseType))

        private fun ProductDetails.isConsumable() = isConsumableProductType(productType)
    }
}
