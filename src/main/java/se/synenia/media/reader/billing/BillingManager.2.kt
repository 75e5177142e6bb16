package se.synenia.media.reader.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.billing.exception.PurchaseValidationException
import se.synenia.media.reader.billing.model.PendingPurchaseValidation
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
import unnamed.AcknowledgeListener
import unnamed.AndroidMainScheduler
import unnamed.AppLog
import unnamed.ArrayFlowable
import unnamed.BillingClientLike
import unnamed.BillingLogger
import unnamed.BillingLogs
import unnamed.BillingResultLike
import unnamed.BuilderMarker
import unnamed.BuyIntentTask
import unnamed.ClientBuilder
import unnamed.ClientImpl
import unnamed.ClientInfo
import unnamed.ClientTask
import unnamed.CompleteCompletable
import unnamed.ConcatMapCompletable
import unnamed.ConcatMapFlowable
import unnamed.ConcatMapObservable
import unnamed.ConstantSupplier
import unnamed.ConsumeListener
import unnamed.CreatedCompletable
import unnamed.CreatedObservable
import unnamed.CreatedSingle
import unnamed.DerivedSingle
import unnamed.EmptyFixedList
import unnamed.FailureLog
import unnamed.FinallySingle
import unnamed.FirstItemSingle
import unnamed.FixedList
import unnamed.FlatMapCompletableOperator
import unnamed.FlatMappedSingle
import unnamed.FlattenObservable
import unnamed.FlowParams
import unnamed.FlowParamsBuilder
import unnamed.ListenerTimeoutTask
import unnamed.MergedSingle
import unnamed.NoOpCompletableObserver
import unnamed.PendingPurchasesConfig
import unnamed.ProductDetailsLike
import unnamed.ProductDetailsListener
import unnamed.ProductEntry
import unnamed.ProductEntryBuilder
import unnamed.ProductParams
import unnamed.ProductParamsBuilder
import unnamed.ProductQuery
import unnamed.ProductQueryBuilder
import unnamed.PurchaseListener
import unnamed.PurchasesQueryListener
import unnamed.ResultCodes
import unnamed.ResultDetails
import unnamed.RuntimeHelpers
import unnamed.RxAction
import unnamed.RxBiConsumer
import unnamed.RxCancellable
import unnamed.RxCompletable
import unnamed.RxCompletableEmitter
import unnamed.RxCompletableOnSubscribe
import unnamed.RxConsumer
import unnamed.RxDisposable
import unnamed.RxErrorMode
import unnamed.RxFunction
import unnamed.RxObservable
import unnamed.RxObservableConverter
import unnamed.RxObservableEmitter
import unnamed.RxObservableOnSubscribe
import unnamed.RxPredicate
import unnamed.RxSchedulers
import unnamed.RxSingle
import unnamed.RxSingleEmitter
import unnamed.RxSingleOnSubscribe
import unnamed.SchedulerSingle
import unnamed.SingleToCompletableOperator
import unnamed.SuccessLog
import unnamed.TimeoutTask
import unnamed.TokenParams
import unnamed.UpdateParams
import unnamed.UpdateParamsBuilder

internal class BillingManager private constructor() {

    interface PurchaseValidationParamsSupplier {
        @Throws(IllegalArgumentException::class)
        operator fun invoke(): PurchaseValidationParams
    }

    /**
     * Turns the product configuration into the names of active products that match the given
     * product type and the issue's title. Products with no name are dropped, and only the first
     * configuration emission is used.
     */
    class ConfigActiveTitleProductIdsConverter(
        private val productType: String,
        private val issueIdentifier: IssueIdentifier
    ) : RxObservableConverter<List<InAppProduct>, RxSingle<List<String>>> {
        override fun apply(upstream: RxObservable<List<InAppProduct>>): RxSingle<List<String>> {
            val productIds = upstream.map(RxFunction<List<InAppProduct>, List<String>> { inAppProducts ->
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
            return FirstItemSingle(productIds)
        }
    }

    /**
     * A common source of query purchases. The product type to query is defined by subclasses.
     * This class handles errors caused by bad or absent responses and emits whatever purchases provided.
     */
    abstract class QueryPurchasesSource(
        val client: BillingClientLike,
        private val productType: String,
    ) : RxSingleOnSubscribe<List<Purchase>>, PurchasesQueryListener {
        private var emitter: RxSingleEmitter<List<Purchase>>? = null

        override fun onQueryPurchasesResponse(result: BillingResultLike, purchases: List<Purchase>) {
            // The emitter is ignored once disposed, so a late answer after unsubscribe emits
            // nothing.
            val emitter = validOrNull(emitter) ?: return
            if (result.isOK) {
                emitter.onSuccess(purchases)
            } else {
                emitter.onError(result.asException())
            }
        }

        override fun subscribe(emitter: RxSingleEmitter<List<Purchase>>) {
            this.emitter = emitter
            val paramsBuilder = TokenParams(6, 0)
            paramsBuilder.value = productType
            if (paramsBuilder.value == null) {
                throw IllegalArgumentException("Product type must be set")
            }
            val params = TokenParams(paramsBuilder)
            val client = client as ClientImpl
            val type = params.value
            val result: BillingResultLike
            if (!client.isReady()) {
                result = ResultCodes.SERVICE_DISCONNECTED
                client.logFailure(BillingLogs.failure(2, 9, result))
            } else if (TextUtils.isEmpty(type)) {
                BillingLogger.warn("BillingClient", "Please provide a valid product type.")
                result = ResultCodes.INVALID_PRODUCT_TYPE
                client.logFailure(BillingLogs.failure(50, 9, result))
            } else {
                // When the task is submitted, the client answers through this listener, possibly
                // after the 30000 ms timeout. A null result means nothing was started, and the
                // code falls through to answer it here.
                if (client.submit(
                        ClientTask(client, type, this, 2),
                        30000L,
                        ListenerTimeoutTask(client, this, 13),
                        client.callbackHandler()
                    ) != null
                ) {
                    return
                }
                result = client.unavailableResult()
                client.logFailure(BillingLogs.failure(25, 9, result))
            }
            // The listener is answered here only when the query could not be started
            @Suppress("UNCHECKED_CAST")
            onQueryPurchasesResponse(result, EmptyFixedList.EMPTY as List<Purchase>)
        }
    }

    /**
     * Sources related to available consumable and subscription products for specific title.
     * This class handles errors caused by bad or absent responses and emits whatever product details provided.
     */
    class QueryProductDetailsSource(
        private val client: BillingClientLike,
        private val productType: String,
        private val productIds: List<String>,
    ) :
        RxSingleOnSubscribe<List<ProductDetailsLike>>,
        ProductDetailsListener {
        private var emitter: RxSingleEmitter<List<ProductDetailsLike>>? = null
        override fun onProductDetailsResponse(
            result: BillingResultLike,
            products: List<ProductDetailsLike>,
        ) {
            val emitter = validOrNull(emitter) ?: return
            if (result.isOK) {
                emitter.onSuccess(products)
            } else {
                emitter.onError(result.asException())
            }
        }

        /**
         * Every id is sent with the same product type. A null id or type, the "first_party" type,
         * or an empty id list all throw. Since subscribe throws, the Single fails with that
         * exception.
         */
        override fun subscribe(emitter: RxSingleEmitter<List<ProductDetailsLike>>) {
            this.emitter = emitter
            val queryBuilder = ProductQueryBuilder(null as BuilderMarker?)
            val products = productIds.map { productId ->
                val entryBuilder = ProductEntryBuilder(null as Any?)
                entryBuilder.productType = productType
                val type = productType
                entryBuilder.productId = productId
                if ("first_party" == type) {
                    throw IllegalArgumentException("Serialized doc id must be provided for first party products.")
                }
                if ((entryBuilder.productId as String?) == null) {
                    throw IllegalArgumentException("Product id must be provided.")
                }
                if ((entryBuilder.productType as String?) == null) {
                    throw IllegalArgumentException("Product type must be provided.")
                }
                ProductEntry(entryBuilder)
            }
            if (products.isEmpty()) {
                throw IllegalArgumentException("Product list cannot be empty.")
            }
            // play_pass_subs entries are left out of the same-type check, so they may be mixed
            // with one other type.
            val productTypes = HashSet<Any?>()
            for (entry in products) {
                if ("play_pass_subs" != entry.productType) {
                    productTypes.add(entry.productType)
                }
            }
            if (productTypes.size > 1) {
                throw IllegalArgumentException("All products should be of the same product type.")
            }
            queryBuilder.productList = FixedList.copyOf(products)
            val query = ProductQuery(queryBuilder)
            val client = client as ClientImpl
            val result: BillingResultLike
            val details: ArrayList<ProductDetailsLike>
            if (!client.isReady()) {
                result = ResultCodes.SERVICE_DISCONNECTED
                client.logFailure(BillingLogs.failure(2, 7, result))
                details = ArrayList()
            } else if (!client.productDetailsSupported) {
                BillingLogger.warn("BillingClient", "Querying product details is not supported.")
                result = ResultCodes.PRODUCT_DETAILS_NOT_SUPPORTED
                client.logFailure(BillingLogs.failure(20, 7, result))
                details = ArrayList()
            } else {
                if (client.submit(
                        ClientTask(client, query, this, 1),
                        30000L,
                        ListenerTimeoutTask(client, this, 14),
                        client.callbackHandler()
                    ) != null
                ) {
                    return
                }
                result = client.unavailableResult()
                client.logFailure(BillingLogs.failure(25, 7, result))
                details = ArrayList()
            }
            onProductDetailsResponse(result, details)
        }
    }

    /**
     * Source for active subscriptions for the user
     * This class handles errors caused by bad or absent responses and emits whatever purchases provided.
     */
    internal class QuerySubscriptionsSource(
        client: BillingClientLike,
    )
        : QueryPurchasesSource(client, "subs") {
        /**
         * Checks that subscriptions are supported and logs operation 5 before the query runs. When
         * the client is disconnected or subscriptions are not supported, the emitter gets an error
         * and no query is made.
         */
        override fun subscribe(emitter: RxSingleEmitter<List<Purchase>>) {
            val client = client as ClientImpl
            val result: BillingResultLike
            if (!client.isReady()) {
                result = ResultCodes.SERVICE_DISCONNECTED
                // SERVICE_DISCONNECTED never has response code 0, so only the failure log is
                // written here.
                if (result.responseCode != 0) {
                    client.logFailure(BillingLogs.failure(2, 5, result))
                } else {
                    client.logSuccess(BillingLogs.success(5))
                }
            } else {
                result = if (client.subscriptionsSupported) {
                    ResultCodes.OK
                } else {
                    ResultCodes.SUBSCRIPTIONS_NOT_SUPPORTED
                }
                if (result.responseCode != 0) {
                    var failureLog: FailureLog? = null
                    try {
                        val logBuilder = FailureLog.newBuilder()
                        val detailsBuilder = ResultDetails.newBuilder()
                        val responseCode = result.responseCode
                        detailsBuilder.copyOnWrite()
                        ResultDetails.setResponseCode(detailsBuilder.instance as ResultDetails, responseCode)
                        val debugMessage = result.debugMessage
                        detailsBuilder.copyOnWrite()
                        ResultDetails.setDebugMessage(detailsBuilder.instance as ResultDetails, debugMessage)
                        detailsBuilder.copyOnWrite()
                        ResultDetails.setReason(detailsBuilder.instance as ResultDetails, 9)
                        logBuilder.copyOnWrite()
                        FailureLog.setResult(logBuilder.instance as FailureLog, detailsBuilder.build() as ResultDetails)
                        logBuilder.copyOnWrite()
                        FailureLog.setOperation(logBuilder.instance as FailureLog, 5)
                        val clientInfoBuilder = ClientInfo.newBuilder()
                        clientInfoBuilder.copyOnWrite()
                        ClientInfo.setKind(clientInfoBuilder.instance as ClientInfo, 2)
                        val clientInfo = clientInfoBuilder.build() as ClientInfo
                        logBuilder.copyOnWrite()
                        FailureLog.setClientInfo(logBuilder.instance as FailureLog, clientInfo)
                        failureLog = logBuilder.build() as FailureLog
                    } catch (e: Exception) {
                        BillingLogger.error(e, "BillingLogger", "Unable to create logging payload")
                    }
                    client.logFailure(failureLog)
                } else {
                    var successLog: SuccessLog? = null
                    try {
                        val logBuilder = SuccessLog.newBuilder()
                        logBuilder.copyOnWrite()
                        SuccessLog.setOperation(logBuilder.instance as SuccessLog, 5)
                        val clientInfoBuilder = ClientInfo.newBuilder()
                        clientInfoBuilder.copyOnWrite()
                        ClientInfo.setKind(clientInfoBuilder.instance as ClientInfo, 2)
                        val clientInfo = clientInfoBuilder.build() as ClientInfo
                        logBuilder.copyOnWrite()
                        SuccessLog.setClientInfo(logBuilder.instance as SuccessLog, clientInfo)
                        successLog = logBuilder.build() as SuccessLog
                    } catch (e: Exception) {
                        BillingLogger.error(e, "BillingLogger", "Unable to create logging payload")
                    }
                    client.logSuccess(successLog)
                }
            }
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
        client: BillingClientLike,
    )
        : QueryPurchasesSource(client, "inapp")

    /**
     * Finishes a purchase: "inapp" purchases are consumed and "subs" purchases are acknowledged.
     * Any other product type is reported as an error.
     */
    internal class AcknowledgeOrConsumePurchaseSource(
        private val client: BillingClientLike,
        private val productType: String,
        private val purchase: Purchase,
    ) : RxCompletableOnSubscribe,
        AcknowledgeListener,
        ConsumeListener {
        private var emitter: RxCompletableEmitter? = null

        private fun processResult(result: BillingResultLike) {
            val emitter = validOrNull(emitter) ?: return
            if (result.isOK) {
                emitter.onComplete()
            } else {
                emitter.onError(result.asException())
            }
        }

        override fun onAcknowledgePurchaseResponse(result: BillingResultLike) {
            processResult(result)
        }

        override fun onConsumeResponse(result: BillingResultLike, token: String) {
            processResult(result)
        }

        override fun subscribe(emitter: RxCompletableEmitter) {
            // A purchase that is already acknowledged completes without calling the client, so
            // processing the same purchase twice is harmless.
            if (purchase.isAcknowledged) {
                emitter.onComplete()
                return
            }
            // Pending or unspecified purchases are refused. They must reach PURCHASED before they
            // can be consumed or acknowledged.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                emitter.onError(
                    IllegalStateException(
                        "Cannot acknowledge purchase in state[" + purchase.purchaseState + "]"
                    )
                )
                return
            }

            // The emitter is stored only after the early exits, so the listener callbacks never
            // answer a Single that was already finished here.
            this.emitter = emitter
            when (productType) {
                "inapp" -> {
                    val tokenBuilder = TokenParams(4, 0)
                    val purchaseToken = purchase.purchaseToken
                    tokenBuilder.value = purchaseToken
                    // The token is copied into the builder before this check, so a null token
                    // always throws, and the emitter receives that exception.
                    if (purchaseToken == null) {
                        throw IllegalArgumentException("Purchase token must be set")
                    }
                    val consumeParams = TokenParams(5, 0)
                    consumeParams.value = purchaseToken
                    val clientImpl = client as ClientImpl
                    val result: BillingResultLike
                    val failureLog: FailureLog?
                    if (!clientImpl.isReady()) {
                        result = ResultCodes.SERVICE_DISCONNECTED
                        failureLog = BillingLogs.failure(2, 4, result)
                    } else {
                        // A started request answers the listener itself
                        if (clientImpl.submit(
                                ClientTask(clientImpl, consumeParams, this, 0),
                                30000L,
                                TimeoutTask(clientImpl, this, consumeParams, 5),
                                clientImpl.callbackHandler()
                            ) != null
                        ) {
                            return
                        }
                        result = clientImpl.unavailableResult()
                        failureLog = BillingLogs.failure(25, 4, result)
                    }
                    clientImpl.logFailure(failureLog)
                    // consumeParams.token() is passed along so the callback has the same token
                    // that would have been consumed.
                    onConsumeResponse(result, consumeParams.token())
                }
                "subs" -> {
                    val tokenBuilder = TokenParams(2, 0)
                    val purchaseToken = purchase.purchaseToken
                    tokenBuilder.value = purchaseToken
                    if (purchaseToken == null) {
                        throw IllegalArgumentException("Purchase token must be set")
                    }
                    val acknowledgeParams = TokenParams(3, 0)
                    acknowledgeParams.value = purchaseToken
                    val clientImpl = client as ClientImpl
                    val result: BillingResultLike
                    val failureLog: FailureLog?
                    if (!clientImpl.isReady()) {
                        result = ResultCodes.SERVICE_DISCONNECTED
                        failureLog = BillingLogs.failure(2, 3, result)
                    } else if (TextUtils.isEmpty(acknowledgeParams.token())) {
                        BillingLogger.warn("BillingClient", "Please provide a valid purchase token.")
                        result = ResultCodes.DEVELOPER_ERROR
                        failureLog = BillingLogs.failure(26, 3, result)
                    } else if (clientImpl.acknowledgeSupported) {
                        if (clientImpl.submit(
                                ClientTask(clientImpl, acknowledgeParams, this, 4),
                                30000L,
                                ListenerTimeoutTask(clientImpl, this, 16),
                                clientImpl.callbackHandler()
                            ) != null
                        ) {
                            return
                        }
                        result = clientImpl.unavailableResult()
                        failureLog = BillingLogs.failure(25, 3, result)
                    } else {
                        result = ResultCodes.ACKNOWLEDGE_NOT_SUPPORTED
                        failureLog = BillingLogs.failure(27, 3, result)
                    }
                    clientImpl.logFailure(failureLog)
                    onAcknowledgePurchaseResponse(result)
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
    ) : RxCompletableOnSubscribe, Runnable {
        private var emitter: RxCompletableEmitter? = null

        /**
         * The validation request is handed to ApiRequestHandler, and run() is later called on its
         * thread.
         */
        override fun subscribe(emitter: RxCompletableEmitter) {
            this.emitter = emitter
            ApiRequestHandler.postRequest(this)
        }

        private fun getResourceId(params: PurchaseValidationParams): String? {
            return (params as? ProductPurchaseValidationParams)?.resourceId
        }

        /**
         * Only product validation params carry a resource id; subscriptions never get pending
         * entries. Storage failures are ignored so they cannot change the validation result.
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
         * Validates the purchase with the backend. A disposed emitter stops the work before any
         * request is made.
         */
        override fun run() {
            val emitter = validOrNull(this.emitter) ?: return
            var params: PurchaseValidationParams? = null
            var shouldRetryValidation = false
            try {
                params = paramsSupplier()
                val response = RepositoryFactory.obtainRepo().validatePurchase(params)
                if (response.indicatesSuccess()) {
                    emitter.onComplete()
                } else {
                    val exception = PurchaseValidationException(
                        "Failed to validate purchase: ${response.error}", response.error
                    )
                    emitter.onError(exception)
                    // A rejection from the backend (PurchaseValidationFailedError) is final. Any
                    // other error response marks the purchase for a later retry.
                    shouldRetryValidation = response.error !is HttpError.PurchaseValidationFailedError
                }
            } catch (e: Exception) {
                // IllegalArgumentException comes from the params supplier, for example a
                // consumable purchase without a publication id. It is recorded because it points
                // to bad input, not to a network failure.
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
     * It subscribes to [PurchaseListener] callbacks, filters out purchases,
     * that were requested within this launched flow and passes them to [RxSingleEmitter.onSuccess].
     * All other purchases are proxied to a provided [defaultListener]
     * Default listener could be null.
     */
    class LaunchBillingFlowSource constructor(
        private val client: BillingClientLike,
        private val listenerDelegate: UpdateListenerDelegate,
        private val activity: Activity,
        private val product: ProductDetailsLike,
        private val offerToken: String?,
    ) : RxSingleOnSubscribe<List<Purchase>>, PurchaseListener, RxCancellable {
        private var emitter: RxSingleEmitter<List<Purchase>>? = null
        private var defaultListener: PurchaseListener? = null

        /**
         * An OK result with no purchases, and any error result, fail the flow. The flow is still
         * registered as the listener, and the default listener is not called in these cases.
         */
        override fun onPurchasesUpdated(result: BillingResultLike, purchases: List<Purchase>?) {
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
            // Only purchased items of this flow's product answer the flow. Everything else,
            // including pending purchases of the same product, is passed to the previous listener.
            val groups = purchases.groupBy {
                it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.contains(product.productId)
            }
            val relevantPurchases = groups[true]
            if (!relevantPurchases.isNullOrEmpty()) {
                emitter?.onSuccess(relevantPurchases)
            } else {
                emitter?.onError(IllegalStateException("No relevant purchases received in Billing flow"))
            }
            groups[false]?.takeIf(List<Purchase>::isNotEmpty)
                ?.let {
                    try {
                        // A copy of the list is passed on; a failure in the previous listener is
                        // logged and does not affect this flow.
                        defaultListener?.onPurchasesUpdated(result, it.toList())
                    } catch (e: Exception) {
                        AppLog.error()
                    }
                }
        }

        override fun subscribe(emitter: RxSingleEmitter<List<Purchase>>) {
            this.emitter = emitter
            // This source replaces the delegate's listener while the flow runs. The previous
            // listener is kept for unrelated purchases and is put back on cancel.
            defaultListener = listenerDelegate.swapListener(this)
            // Cancelling when the Single is disposed puts the previous listener back in the
            // delegate.
            emitter.setCancellable(this)

            val flowBuilder = FlowParamsBuilder(0)
            val updateBuilder = UpdateParamsBuilder()
            updateBuilder.isDefault = true
            flowBuilder.updateParams = updateBuilder
            val productBuilder = ProductParamsBuilder()
            val product = this.product
            productBuilder.productDetails = product
            // A one-time offer token is used by default; a non-empty offerToken passed in replaces
            // it.
            if (product.oneTimeOffer() != null) {
                val oneTimeOfferToken = product.oneTimeOffer().offerToken
                if (oneTimeOfferToken != null) {
                    productBuilder.offerToken = oneTimeOfferToken
                }
            }
            if (!offerToken.isNullOrEmpty()) {
                val selectedOfferToken = this.offerToken
                if (TextUtils.isEmpty(selectedOfferToken)) {
                    throw IllegalArgumentException("offerToken can not be empty")
                }
                productBuilder.offerToken = selectedOfferToken
            }
            if ((productBuilder.productDetails as ProductDetailsLike?) == null) {
                throw NullPointerException("ProductDetails is required for constructing ProductDetailsParams.")
            }
            // Subscriptions must carry an offer token, which comes from the one-time offer or from
            // the token passed in.
            if ((productBuilder.productDetails as ProductDetailsLike).subscriptionOffers != null
                && (productBuilder.offerToken as String?) == null
            ) {
                throw NullPointerException(
                    "offerToken is required for constructing ProductDetailsParams for subscriptions."
                )
            }
            val productParamsList = listOf(ProductParams(productBuilder))
            flowBuilder.productParamsList = ArrayList(productParamsList)

            @Suppress("UNCHECKED_CAST")
            val builderSkuDetails = flowBuilder.skuDetailsList as ArrayList<Any?>?
            val hasSkuDetails = builderSkuDetails != null && !builderSkuDetails.isEmpty()
            val builderProductParams = flowBuilder.productParamsList as List<*>?
            val hasProductParams = builderProductParams != null && !builderProductParams.isEmpty()
            // Exactly one of the two product lists must be filled. Only productParamsList is ever
            // set here, so the product-params branch is always the one taken.
            if (!hasSkuDetails && !hasProductParams) {
                throw IllegalArgumentException("Details of the products must be provided.")
            }
            if (hasSkuDetails && hasProductParams) {
                throw IllegalArgumentException("Set SkuDetails or ProductDetailsParams, not both.")
            }
            if (hasSkuDetails) {
                @Suppress("UNCHECKED_CAST")
                if ((flowBuilder.skuDetailsList as ArrayList<Any?>).contains(null)) {
                    throw IllegalArgumentException("SKU cannot be null.")
                }
                if ((flowBuilder.skuDetailsList as ArrayList<*>).size > 1) {
                    RuntimeHelpers.checkRemovedType((flowBuilder.skuDetailsList as ArrayList<*>)[0])
                    throw NullPointerException()
                }
            } else {
                val firstParams = (flowBuilder.productParamsList as List<*>)[0] as ProductParams
                var index = 0
                while (index < (flowBuilder.productParamsList as List<*>).size) {
                    val params = (flowBuilder.productParamsList as List<*>)[index] as ProductParams?
                        ?: throw IllegalArgumentException("ProductDetailsParams cannot be null.")
                    if (index != 0) {
                        val details = params.productDetails
                        if (details.productType != firstParams.productDetails.productType
                            && details.productType != "play_pass_subs"
                        ) {
                            throw IllegalArgumentException("All products should have same ProductType.")
                        }
                    }
                    index++
                }
                // Products other than play_pass_subs must share the first product's package name.
                val packageName = firstParams.productDetails.json.optString("packageName")
                @Suppress("UNCHECKED_CAST")
                for (params in flowBuilder.productParamsList as List<ProductParams>) {
                    if (firstParams.productDetails.productType != "play_pass_subs"
                        && params.productDetails.productType != "play_pass_subs"
                        && packageName != params.productDetails.json.optString("packageName")
                    ) {
                        throw IllegalArgumentException("All products must have the same package name.")
                    }
                }
            }

            val flowParams = FlowParams()
            if (hasSkuDetails) {
                RuntimeHelpers.checkRemovedType((flowBuilder.skuDetailsList as ArrayList<*>)[0])
                throw NullPointerException()
            }
            flowParams.hasPackageName = hasProductParams && !((flowBuilder.productParamsList as List<*>)[0] as ProductParams)
                .productDetails.json.optString("packageName").isEmpty()
            flowParams.accountId = flowBuilder.accountId as String?
            flowParams.profileId = flowBuilder.profileId as String?
            val updateParamsBuilder = flowBuilder.updateParams as UpdateParamsBuilder
            val hasOldPurchase = !(TextUtils.isEmpty(updateParamsBuilder.oldPurchaseToken as String?) && TextUtils.isEmpty(null))
            val hasOriginalTransaction = !TextUtils.isEmpty(updateParamsBuilder.originalTransactionId as String?)
            if (hasOldPurchase && hasOriginalTransaction) {
                throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
            }
            // The update params are marked as default, so they need no old purchase token or
            // original transaction id.
            if (!updateParamsBuilder.isDefault && !hasOldPurchase && !hasOriginalTransaction) {
                throw IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.")
            }
            val updateParams = UpdateParams()
            updateParams.oldPurchaseToken = updateParamsBuilder.oldPurchaseToken as String?
            updateParams.prorationMode = updateParamsBuilder.replacementMode
            updateParams.originalTransactionId = updateParamsBuilder.originalTransactionId as String?
            flowParams.updateParams = updateParams
            val skuDetails = flowBuilder.skuDetailsList as ArrayList<*>?
            flowParams.skuDetailsList = if (skuDetails != null) ArrayList(skuDetails) else ArrayList<Any?>()
            flowParams.offerPersonalized = flowBuilder.offerPersonalized
            val paramsList = flowBuilder.productParamsList as List<*>?
            flowParams.productParamsList = if (paramsList != null) {
                FixedList.copyOf(paramsList)
            } else {
                EmptyFixedList.EMPTY
            }

            val clientImpl = client as ClientImpl
            val activity = this.activity
            lateinit var result: BillingResultLike
            run launch@{
                // Without a purchase listener on the client, the launch fails as MISSING_LISTENER
                // and the result is not delivered.
                if (clientImpl.broadcastHub != null && clientImpl.broadcastHub.listener != null) {
                    run report@{
                        var failureLog: FailureLog? = null
                        run check@{
                            if (!clientImpl.isReady()) {
                                result = ResultCodes.SERVICE_DISCONNECTED
                                failureLog = BillingLogs.failure(2, 2, result)
                                return@check
                            }
                            val skuList = ArrayList<Any?>()
                            skuList.addAll(flowParams.skuDetailsList as ArrayList<*>)
                            val productParams = flowParams.productParamsList as FixedList<*>
                            val skuIterator = skuList.iterator()
                            RuntimeHelpers.checkRemovedType(if (skuIterator.hasNext()) skuIterator.next() else null)
                            val productIterator = productParams.iterator()
                            val firstParams = (if (productIterator.hasNext()) productIterator.next() else null) as ProductParams
                            val firstDetails = firstParams.productDetails
                            val productId = firstDetails.productId
                            val productType = firstDetails.productType
                            if (productType != "subs" || clientImpl.subscriptionsSupported) {
                                var failureCode = 0
                                // Account or profile ids, a replacement mode, a package name and
                                // personalized offers need the extra-params API. Without it the
                                // launch is refused with EXTRA_PARAMS_NOT_SUPPORTED.
                                if (((flowParams.accountId as String?) != null
                                            || (flowParams.profileId as String?) != null
                                            || ((flowParams.updateParams as UpdateParams).originalTransactionId as String?) != null
                                            || (flowParams.updateParams as UpdateParams).replacementMode() != 0
                                            || flowParams.hasPackageName
                                            || flowParams.offerPersonalized)
                                    && !clientImpl.extraParamsSupported
                                ) {
                                    BillingLogger.warn(
                                        "BillingClient",
                                        "Current client doesn't support extra params for buy intent."
                                    )
                                    result = ResultCodes.EXTRA_PARAMS_NOT_SUPPORTED
                                    failureCode = 18
                                } else {
                                    run unsupported@{
                                        val unsupportedCode: Int
                                        if (skuList.size > 1 && !clientImpl.multiItemSupported) {
                                            BillingLogger.warn(
                                                "BillingClient",
                                                "Current client doesn't support multi-item purchases."
                                            )
                                            result = ResultCodes.MULTI_ITEM_NOT_SUPPORTED
                                            unsupportedCode = 19
                                        } else if (productParams.isEmpty() || clientImpl.productDetailsSupported) {
                                            val future: Future<*>?
                                            val fallbackCode: Int
                                            if (clientImpl.extraParamsSupported) {
                                                val acknowledgeSupported = clientImpl.acknowledgeSupported
                                                val pendingSubscriptionsSupported = clientImpl.pendingSubscriptionsSupported
                                                val pendingConfig = clientImpl.pendingParams
                                                val pendingOneTimeProducts = pendingConfig.oneTimeProducts
                                                val pendingSubscriptions = pendingConfig.subscriptions
                                                val alternativeBilling = clientImpl.alternativeBillingEnabled
                                                val bundle = Bundle()
                                                bundle.putString("playBillingLibraryVersion", clientImpl.libraryVersion)
                                                if ((flowParams.updateParams as UpdateParams).replacementMode() != 0) {
                                                    bundle.putInt(
                                                        "prorationMode",
                                                        (flowParams.updateParams as UpdateParams).replacementMode()
                                                    )
                                                }
                                                if (!TextUtils.isEmpty(flowParams.accountId as String?)) {
                                                    bundle.putString("accountId", flowParams.accountId as String?)
                                                }
                                                if (!TextUtils.isEmpty(flowParams.profileId as String?)) {
                                                    bundle.putString("obfuscatedProfileId", flowParams.profileId as String?)
                                                }
                                                if (flowParams.offerPersonalized) {
                                                    bundle.putBoolean("isOfferPersonalizedByDeveloper", true)
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putStringArrayList(
                                                        "skusToReplace",
                                                        ArrayList(Arrays.asList<String?>(null))
                                                    )
                                                }
                                                if (!TextUtils.isEmpty((flowParams.updateParams as UpdateParams).oldPurchaseToken as String?)) {
                                                    bundle.putString(
                                                        "oldSkuPurchaseToken",
                                                        (flowParams.updateParams as UpdateParams).oldPurchaseToken as String?
                                                    )
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putString("oldSkuPurchaseId", null)
                                                }
                                                if (!TextUtils.isEmpty((flowParams.updateParams as UpdateParams).originalTransactionId as String?)) {
                                                    bundle.putString(
                                                        "originalExternalTransactionId",
                                                        (flowParams.updateParams as UpdateParams).originalTransactionId as String?
                                                    )
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putString("paymentsPurchaseParams", null)
                                                }
                                                if (acknowledgeSupported && pendingOneTimeProducts) {
                                                    bundle.putBoolean("enablePendingPurchases", true)
                                                }
                                                if (pendingSubscriptionsSupported && pendingSubscriptions) {
                                                    bundle.putBoolean("enablePendingPurchaseForSubscriptions", true)
                                                }
                                                if (alternativeBilling) {
                                                    bundle.putBoolean("enableAlternativeBilling", true)
                                                }
                                                if (!skuList.isEmpty()) {
                                                    val skuDetailsTokens = ArrayList<String>()
                                                    ArrayList<String>()
                                                    ArrayList<String>()
                                                    ArrayList<String>()
                                                    ArrayList<String>()
                                                    val skuDetailsIterator = skuList.iterator()
                                                    if (skuDetailsIterator.hasNext()) {
                                                        RuntimeHelpers.checkRemovedType(skuDetailsIterator.next())
                                                        throw NullPointerException()
                                                    }
                                                    if (!skuDetailsTokens.isEmpty()) {
                                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens)
                                                    }
                                                    if (skuList.size > 1) {
                                                        val additionalSkus = ArrayList<String>(skuList.size - 1)
                                                        val additionalSkuTypes = ArrayList<String>(skuList.size - 1)
                                                        if (1 < skuList.size) {
                                                            RuntimeHelpers.checkRemovedType(skuList[1])
                                                            throw NullPointerException()
                                                        }
                                                        bundle.putStringArrayList("additionalSkus", additionalSkus)
                                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes)
                                                    }
                                                } else {
                                                    val additionalSkus = ArrayList<String>(productParams.size - 1)
                                                    val additionalSkuTypes = ArrayList<String>(productParams.size - 1)
                                                    val detailsTokens = ArrayList<String>()
                                                    val offerIdTokens = ArrayList<String>()
                                                    val serializedDocIds = ArrayList<String>()
                                                    var index = 0
                                                    while (index < productParams.size) {
                                                        val params = productParams[index] as ProductParams
                                                        val details = params.productDetails
                                                        if (!details.detailsToken.isEmpty()) {
                                                            detailsTokens.add(details.detailsToken)
                                                        }
                                                        offerIdTokens.add(params.offerToken)
                                                        if (!TextUtils.isEmpty(details.serializedDocId)) {
                                                            serializedDocIds.add(details.serializedDocId)
                                                        }
                                                        if (index > 0) {
                                                            additionalSkus.add((productParams[index] as ProductParams).productDetails.productId)
                                                            additionalSkuTypes.add((productParams[index] as ProductParams).productDetails.productType)
                                                        }
                                                        index++
                                                    }
                                                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens)
                                                    if (!detailsTokens.isEmpty()) {
                                                        bundle.putStringArrayList("skuDetailsTokens", detailsTokens)
                                                    }
                                                    if (!serializedDocIds.isEmpty()) {
                                                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds)
                                                    }
                                                    if (!additionalSkus.isEmpty()) {
                                                        bundle.putStringArrayList("additionalSkus", additionalSkus)
                                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes)
                                                    }
                                                }
                                                // Offer token lists need a client that supports
                                                // them; without one, the launch is refused before
                                                // the buy intent is requested.
                                                if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !clientImpl.offerTokensSupported) {
                                                    result = ResultCodes.OFFER_TOKEN_NOT_SUPPORTED
                                                    failureCode = 21
                                                    return@unsupported
                                                }
                                                val hasSkuPackageName: Boolean
                                                if (!TextUtils.isEmpty(firstParams.productDetails.json.optString("packageName"))) {
                                                    bundle.putString(
                                                        "skuPackageName",
                                                        firstParams.productDetails.json.optString("packageName")
                                                    )
                                                    hasSkuPackageName = true
                                                } else {
                                                    hasSkuPackageName = false
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putString("accountName", null)
                                                }
                                                val activityIntent = activity.intent
                                                if (activityIntent == null) {
                                                    BillingLogger.warn("BillingClient", "Activity's intent is null.")
                                                } else if (!TextUtils.isEmpty(activityIntent.getStringExtra("PROXY_PACKAGE"))) {
                                                    val proxyPackage = activityIntent.getStringExtra("PROXY_PACKAGE")
                                                    bundle.putString("proxyPackage", proxyPackage)
                                                    try {
                                                        bundle.putString(
                                                            "proxyPackageVersion",
                                                            clientImpl.context.packageManager
                                                                .getPackageInfo(proxyPackage!!, 0).versionName
                                                        )
                                                    } catch (e: PackageManager.NameNotFoundException) {
                                                        bundle.putString("proxyPackageVersion", "package not found")
                                                    }
                                                }
                                                // Uses the newest API level the client supports: 17
                                                // for product details, 15 when a package name is
                                                // sent, 9 when acknowledgement is supported,
                                                // otherwise 6.
                                                val apiVersion = if (clientImpl.productDetailsSupported && !productParams.isEmpty()) {
                                                    17
                                                } else if (clientImpl.packageNameSupported && hasSkuPackageName) {
                                                    15
                                                } else if (clientImpl.acknowledgeSupported) {
                                                    9
                                                } else {
                                                    6
                                                }
                                                future = clientImpl.submit(
                                                    BuyIntentTask(clientImpl, apiVersion, productId, productType, flowParams, bundle),
                                                    5000L,
                                                    null,
                                                    clientImpl.mainHandler
                                                )
                                                fallbackCode = 78
                                            } else {
                                                future = clientImpl.submit(
                                                    ClientTask(clientImpl, productId, productType, 3),
                                                    5000L,
                                                    null,
                                                    clientImpl.mainHandler
                                                )
                                                fallbackCode = 80
                                            }
                                            try {
                                                if (future == null) {
                                                    result = ResultCodes.SERVICE_DISCONNECTED
                                                    clientImpl.logFailure(BillingLogs.failure(25, 2, result))
                                                    clientImpl.deliverResult(result)
                                                    return@launch
                                                }
                                                // Waits at most 5000 ms for the buy intent. A
                                                // timeout or cancellation becomes SERVICE_TIMEOUT,
                                                // and any other exception becomes
                                                // SERVICE_DISCONNECTED.
                                                val response = future.get(5000L, TimeUnit.MILLISECONDS) as Bundle?
                                                val responseCode = BillingLogger.responseCode(response, "BillingClient")
                                                val debugMessage = BillingLogger.debugMessage(response, "BillingClient")
                                                if (responseCode != 0) {
                                                    BillingLogger.warn(
                                                        "BillingClient",
                                                        "Unable to buy item, Error response code: $responseCode"
                                                    )
                                                    val failedResult = ResultCodes.create(responseCode, debugMessage)
                                                    clientImpl.logFailure(
                                                        BillingLogs.failure(if (response != null) 23 else fallbackCode, 2, failedResult)
                                                    )
                                                    clientImpl.deliverResult(failedResult)
                                                    result = failedResult
                                                    return@launch
                                                }
                                                // The buy intent is started through
                                                // ProxyBillingActivity, which sends the outcome back
                                                // through the purchase listener, not through this
                                                // method.
                                                val proxyIntent = Intent(activity, ProxyBillingActivity::class.java)
                                                proxyIntent.putExtra(
                                                    "BUY_INTENT",
                                                    response!!.getParcelable<PendingIntent>("BUY_INTENT")
                                                )
                                                activity.startActivity(proxyIntent)
                                            } catch (e: TimeoutException) {
                                                BillingLogger.error(
                                                    e,
                                                    "BillingClient",
                                                    "Time out while launching billing flow. Try to reconnect"
                                                )
                                                result = ResultCodes.SERVICE_TIMEOUT
                                                failureCode = 4
                                                return@unsupported
                                            } catch (e: CancellationException) {
                                                BillingLogger.error(
                                                    e,
                                                    "BillingClient",
                                                    "Time out while launching billing flow. Try to reconnect"
                                                )
                                                result = ResultCodes.SERVICE_TIMEOUT
                                                failureCode = 4
                                                return@unsupported
                                            } catch (e: Exception) {
                                                BillingLogger.error(
                                                    e,
                                                    "BillingClient",
                                                    "Exception while launching billing flow. Try to reconnect"
                                                )
                                                result = ResultCodes.SERVICE_DISCONNECTED
                                                failureCode = 5
                                                return@unsupported
                                            }
                                            // OK here only means the billing screen was started;
                                            // the purchase result arrives later in
                                            // onPurchasesUpdated.
                                            result = ResultCodes.OK
                                            return@launch
                                        } else {
                                            BillingLogger.warn(
                                                "BillingClient",
                                                "Current client doesn't support purchases with ProductDetails."
                                            )
                                            result = ResultCodes.PRODUCT_DETAILS_NOT_SUPPORTED
                                            unsupportedCode = 20
                                        }
                                        failureLog = BillingLogs.failure(unsupportedCode, 2, result)
                                        return@check
                                    }
                                }
                                clientImpl.logFailure(BillingLogs.failure(failureCode, 2, result))
                                return@report
                            }
                            BillingLogger.warn("BillingClient", "Current client doesn't support subscriptions.")
                            result = ResultCodes.SUBSCRIPTIONS_NOT_SUPPORTED
                            failureLog = BillingLogs.failure(9, 2, result)
                        }
                        clientImpl.logFailure(failureLog)
                    }
                    clientImpl.deliverResult(result)
                } else {
                    result = ResultCodes.MISSING_LISTENER
                    clientImpl.logFailure(BillingLogs.failure(12, 2, result))
                }
            }
            // A failed launch throws from subscribe, so the Single fails with this result's
            // exception.
            if (!result.isOK) {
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

        constructor(
            purchase: Purchase,
            product: ProductDetailsLike,
            issueIdentifier: IssueIdentifier,
        ) : this(purchase, product.isConsumable(), issueIdentifier::issueId)

        /**
         * For purchases found outside a launched flow, the publication id comes from the pending
         * validation stored under this purchase token. If none is stored, a consumable purchase
         * cannot be validated, and invoke throws.
         */
        constructor(
            purchase: Purchase,
            product: InAppProduct,
        ) : this(purchase, product.isConsumable(), { resolvePendingValidationResourceId(purchase.purchaseToken) })

        @Throws(IllegalArgumentException::class)
        override fun invoke(): PurchaseValidationParams {
            // Consumable purchases need a publication id and throw IllegalArgumentException
            // without one. Subscriptions are validated with no publication id.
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

    internal class UpdateListenerDelegate constructor(
        defaultListener: PurchaseListener,
    ) : PurchaseListener {

        private val listener = AtomicReference<PurchaseListener?>(defaultListener)

        override fun onPurchasesUpdated(
            result: BillingResultLike,
            purchases: List<Purchase>?,
        ) {
            // An exception thrown by the current listener is logged and dropped, so it never
            // reaches the billing client callback.
            try {
                listener.get()?.onPurchasesUpdated(result, purchases)
            } catch (ex: Exception) {
                AppLog.error()
            }
        }

        /**
         * Returns the listener that was installed before, so the caller can restore it later.
         * Passing null stops all delivery until another swap.
         */
        fun swapListener(listener: PurchaseListener?): PurchaseListener? {
            return this.listener.getAndSet(listener)
        }
    }

    // Emits only purchases that reached the purchased state
    class DefaultPurchasesUpdatedListener : RxObservableOnSubscribe<List<Purchase>>, PurchaseListener {

        private var emitter: RxObservableEmitter<List<Purchase>>? = null

        override fun onPurchasesUpdated(result: BillingResultLike, purchases: List<Purchase>?) {
            // Updates that are not OK, and empty or pending-only batches, emit nothing, so the
            // stream never ends with an error.
            val emitter = validOrNull(emitter) ?: return
            if (!result.isOK) return

            val relevantPurchases = purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            if (!relevantPurchases.isNullOrEmpty()) {
                emitter.onNext(relevantPurchases)
            }
        }

        override fun subscribe(emitter: RxObservableEmitter<List<Purchase>>) {
            this.emitter = emitter
        }
    }

    private var defaultUpdatesDisposable: RxDisposable? = null
    /**
     * The client is created on first use, so the context and listener are only needed then.
     * Pending purchases must be turned on for one-time products, and the builder check rejects the
     * config otherwise. Subscriptions keep the builder's default setting.
     */
    private val clientDelegate = lazy<BillingClientLike> {
        val context = SyneniaReaderApplication.getContext()
        val builder = ClientBuilder()
        // listenerDelegate is read when the client is first built. Because the client is lazy,
        // that happens after the delegate field has been initialised.
        builder.listener = listenerDelegate
        val pendingBuilder = PendingPurchasesConfig(0)
        pendingBuilder.oneTimeProducts = true
        builder.pendingConfig = PendingPurchasesConfig(true, pendingBuilder.subscriptions)
        // The context comes from the application and may be null if it is read too early; that
        // case fails here instead of inside the client.
        if (context == null) {
            throw IllegalArgumentException("Please provide a valid Context.")
        }
        if (builder.listener == null) {
            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        }
        if (builder.pendingConfig == null || !builder.pendingConfig.oneTimeProducts) {
            throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
        }
        // The listener was checked just above, so in practice only the first branch is taken.
        if (builder.listener != null) {
            ClientImpl(builder.pendingConfig, context, builder.listener)
        } else {
            ClientImpl(builder.pendingConfig, context)
        }
    }
    private val client: BillingClientLike
        get() = clientDelegate.value

    private val defaultPurchasesUpdatedListener = DefaultPurchasesUpdatedListener()
    /**
     * The delegate starts out with the default listener. A launched flow puts itself in for the
     * flow's lifetime and puts the previous listener back on cancel.
     */
    private val listenerDelegate = UpdateListenerDelegate(defaultPurchasesUpdatedListener)
    /**
     * Set when the flow is subscribed and cleared in its finally action, whether the flow
     * succeeds, fails or is disposed.
     */
    private val purchaseInProgress = AtomicBoolean(false)

    val isPurchaseInProgress: Boolean
        get() = purchaseInProgress.get()

    private val connectionEnsurer by lazy { ConnectionEnsurer(client) }


    fun appHasSubscriptions(): RxSingle<Boolean> {
        val hasSubscriptions = ConfigurationRepositoryFactory.getRepo().inAppProducts
            .map(RxFunction<List<InAppProduct>, Boolean> { products ->
                products.any { purchaseTypeToProductType(it.purchaseType) == "subs" }
            })
        // Only the first configuration emission is read, and the work runs on the io scheduler.
        return SchedulerSingle(FirstItemSingle(hasSubscriptions), RxSchedulers.io, 1)
    }


    /**
     * Launches the billing flow for the given product, validates and acknowledges the purchases
     * it produces and emits the first one that belongs to the product.
     * [isPurchaseInProgress] is true while the flow is subscribed.
     */
    fun initiatePurchaseFlow(
        activity: Activity,
        issueIdentifier: IssueIdentifier,
        product: ProductDetailsLike,
        offerToken: String?,
    ): RxSingle<Purchase> {
        // The connection is made sure of on the computation scheduler. The billing flow itself has
        // to start on the main thread, because it starts an activity.
        val connection = RxCompletable.wrap(connectionEnsurer).subscribeOn(RxSchedulers.computation)
        val source = LaunchBillingFlowSource(
            client,
            listenerDelegate,
            activity,
            product,
            offerToken
        )
        val billingFlow = CreatedSingle(source, 0)
        val mainThread = AndroidMainScheduler.mainThread()
        val flowPurchases = connection.andThen(SchedulerSingle(billingFlow, mainThread, 1))
        // A flow can return several purchases. Each is validated and then acknowledged or
        // consumed, one at a time in order. With RxErrorMode.END, a failure is reported only after
        // the remaining purchases have been processed.
        val purchases = FlattenObservable(
            5,
            flowPurchases,
            RxFunction<List<Purchase>, Iterable<Purchase>> { purchases -> purchases }
        )
        val processedPurchases = ConcatMapObservable(
            purchases,
            RxFunction { purchase: Purchase ->
                CreatedCompletable(
                    ValidatePurchaseSource(DefaultPurchaseValidationParamsSupplier(purchase, product, issueIdentifier))
                )
                    .followedBy(CreatedCompletable(AcknowledgeOrConsumePurchaseSource(client, product.productType, purchase)))
                    .andThen(CreatedSingle(purchase, 1))
            },
            RxErrorMode.END
        ).filter(RxPredicate<Purchase> { purchase -> purchase.products.contains(product.productId) })
        val firstPurchase = FirstItemSingle(processedPurchases)
        // MergedSingle hooks the subscribe step, so the in-progress flag is raised as soon as
        // subscription happens, before any purchase arrives.
        val trackedPurchase = MergedSingle(3, firstPurchase, RxConsumer<RxDisposable> { purchaseInProgress.set(true) })
        return FinallySingle(trackedPurchase, RxAction { purchaseInProgress.set(false) }, 0)
    }

    /**
     * Runs once over the purchases still owned by the user: non-consumed in-app items first, then
     * subscriptions. Each purchase that matches a configured product is validated and then
     * acknowledged or consumed.
     */
    fun processOutstandingPurchases(): RxCompletable {
        val products = ConfigurationRepositoryFactory.getRepo().inAppProducts
        val mapper = RxFunction { inAppProducts: List<InAppProduct> ->
            if (inAppProducts.isEmpty()) {
                CompleteCompletable.INSTANCE
            } else {
                val connection = RxCompletable.wrap(connectionEnsurer)
                val nonConsumed = CreatedSingle(QueryNonConsumedPurchasesSource(client), 0)
                val noPurchases = emptyList<Purchase>()
                // A failed query for one purchase type becomes an empty list, so subscriptions are
                // still processed when the in-app query fails, and the other way round.
                val safeNonConsumed = DerivedSingle(1, nonConsumed, null, noPurchases)
                val subscriptions = CreatedSingle(QuerySubscriptionsSource(client), 0)
                val sources = arrayOf(safeNonConsumed, DerivedSingle(1, subscriptions, null, noPurchases))
                val sourceFlow = ArrayFlowable(sources, 0)
                // The two queries run one after the other, not at the same time; their lists are
                // collected and flattened into a single stream.
                val purchaseLists = ConcatMapFlowable(sourceFlow, RxErrorMode.BOUNDARY)
                val collected = ArrayList<List<Purchase>>()
                val collector = RxBiConsumer<ArrayList<List<Purchase>>, List<Purchase>> { lists, purchases ->
                    lists.add(purchases)
                }
                val allPurchases = connection.andThen(
                    DerivedSingle(0, purchaseLists, ConstantSupplier(collected), collector)
                        .map(RxFunction<ArrayList<List<Purchase>>, List<Purchase>> { lists -> lists.flatten() })
                )
                val purchases = FlattenObservable(
                    5,
                    allPurchases,
                    RxFunction<List<Purchase>, Iterable<Purchase>> { purchases -> purchases }
                )
                ConcatMapCompletable(
                    purchases,
                    RxFunction { purchase: Purchase ->
                        val product = inAppProducts.firstOrNull { purchase.products.contains(it.productName) }
                        if (product == null) {
                            CompleteCompletable.INSTANCE
                        } else {
                            CreatedCompletable(
                                ValidatePurchaseSource(DefaultPurchaseValidationParamsSupplier(purchase, product))
                            ).followedBy(
                                CreatedCompletable(
                                    AcknowledgeOrConsumePurchaseSource(
                                        client,
                                        purchaseTypeToProductType(product.purchaseType),
                                        purchase
                                    )
                                )
                            )
                        }
                    },
                    RxErrorMode.END
                )
            }
        }
        // Only the first configuration emission is used; later configuration changes do not start
        // this again.
        return SingleToCompletableOperator(2, FirstItemSingle(products), mapper)
            .subscribeOn(RxSchedulers.computation)
    }

    /**
     * Looks up details of the active in-app products of the issue's title.
     * Emits an empty list when the configuration has no such products.
     *
     * @param issueIdentifier needed to determine the wanted title
     */
    fun queryAvailableConsumableDetails(issueIdentifier: IssueIdentifier): RxSingle<List<ProductDetailsLike>> {
        val products = ConfigurationRepositoryFactory.getRepo().inAppProducts
        val converter = ConfigActiveTitleProductIdsConverter("inapp", issueIdentifier)
        val productIds = converter.apply(products)
        val mapper = RxFunction { ids: List<String> ->
            if (ids.isEmpty()) {
                // Returns an empty list straight away when there are no product ids. This avoids
                // the "Product list cannot be empty" check in QueryProductDetailsSource and the
                // connection it would need.
                CreatedSingle(emptyList<ProductDetailsLike>(), 1)
            } else {
                RxCompletable.wrap(connectionEnsurer)
                    .andThen(CreatedSingle(QueryProductDetailsSource(client, "inapp", ids), 0))
            }
        }
        return FlatMappedSingle(productIds, mapper, 0)
    }

    fun queryAvailableSubscriptionDetails(issueIdentifier: IssueIdentifier): RxSingle<List<ProductDetailsLike>> {
        val products = ConfigurationRepositoryFactory.getRepo().inAppProducts
        val converter = ConfigActiveTitleProductIdsConverter("subs", issueIdentifier)
        val productIds = converter.apply(products)
        val mapper = RxFunction { ids: List<String> ->
            if (ids.isEmpty()) {
                // An empty id list gives an empty result without connecting to the billing client.
                CreatedSingle(emptyList<ProductDetailsLike>(), 1)
            } else {
                RxCompletable.wrap(connectionEnsurer)
                    .andThen(CreatedSingle(QueryProductDetailsSource(client, "subs", ids), 0))
                    .map(RxFunction<List<ProductDetailsLike>, List<ProductDetailsLike>> { details ->
                        details.filter { it.subscriptionOffers != null }
                    })
            }
        }
        return FlatMappedSingle(productIds, mapper, 0)
    }

    /**
     * Ends the billing connection and stops listening for purchase updates.
     */
    fun release() {
        // Checking isInitialized first keeps release() from creating a client just to close it.
        // Once state 3 is reached, later calls do nothing.
        if (clientDelegate.isInitialized() && (client as ClientImpl).connectionState != 3) {
            AppLog.debug()
            val clientImpl = client as ClientImpl
            clientImpl.logSuccess(BillingLogs.success(12))
            try {
                if (clientImpl.broadcastHub != null) {
                    val broadcastHub = clientImpl.broadcastHub
                    val context = broadcastHub.context
                    broadcastHub.primaryReceiver.unregister(context)
                    broadcastHub.secondaryReceiver.unregister(context)
                }
                if (clientImpl.serviceConnection != null) {
                    val connection = clientImpl.serviceConnection
                    // The listener is cleared and the disconnected flag set under the connection's
                    // own lock, so a callback racing with release sees both changes together.
                    synchronized(connection.lock) {
                        connection.stateListener = null
                        connection.disconnected = true
                    }
                }
                if (clientImpl.serviceConnection != null && clientImpl.service != null) {
                    BillingLogger.info("BillingClient", "Unbinding from service.")
                    clientImpl.context.unbindService(clientImpl.serviceConnection)
                    clientImpl.serviceConnection = null
                }
                clientImpl.service = null
                val executor: ExecutorService? = clientImpl.executor
                if (executor != null) {
                    // shutdownNow interrupts running client tasks; the executor is then set to
                    // null so it is not used again.
                    executor.shutdownNow()
                    clientImpl.executor = null
                }
            } catch (e: Exception) {
                BillingLogger.error(e, "BillingClient", "There was an exception while ending connection!")
            } finally {
                // State 3 is set even if unregistering or unbinding throws, so isReleased sees
                // this manager as finished and the next instance access builds a new one.
                clientImpl.connectionState = 3
            }
            // Stops the pipeline set up in init that validates and acknowledges purchase updates
            // arriving outside a launched flow.
            defaultUpdatesDisposable?.dispose()
        }
    }

    /**
     * Set up once per manager. Every purchase update that reaches the default listener is
     * validated and then acknowledged or consumed. Each update batch goes through flatMap, while
     * the purchases inside one batch run one after another.
     */
    init {
        val purchaseUpdates = CreatedObservable(defaultPurchasesUpdatedListener, 1).subscribeOn(RxSchedulers.io)
        val mapper = RxFunction { purchases: List<Purchase> ->
            // Validate and acknowledge whatever the user buys outside of a launched flow
            val products = ConfigurationRepositoryFactory.getRepo().inAppProducts
            SingleToCompletableOperator(
                2,
                FirstItemSingle(products),
                RxFunction { inAppProducts: List<InAppProduct> ->
                    ConcatMapCompletable(
                        FlattenObservable(
                            5,
                            CreatedSingle(purchases, 1),
                            RxFunction<List<Purchase>, Iterable<Purchase>> { items -> items }
                        ),
                        RxFunction { purchase: Purchase ->
                            val product = inAppProducts.firstOrNull { purchase.products.contains(it.productName) }
                            // Purchases of products missing from the app configuration are
                            // skipped, not failed, so one unknown product does not stop the rest
                            // of the batch.
                            if (product == null) {
                                CompleteCompletable.INSTANCE
                            } else {
                                CreatedCompletable(
                                    ValidatePurchaseSource(DefaultPurchaseValidationParamsSupplier(purchase, product))
                                ).followedBy(
                                    CreatedCompletable(
                                        AcknowledgeOrConsumePurchaseSource(
                                            client,
                                            purchaseTypeToProductType(product.purchaseType),
                                            purchase
                                        )
                                    )
                                )
                            }
                        },
                        RxErrorMode.END
                    )
                }
            )
        }
        // NoOpCompletableObserver is also the disposable kept for release(); errors that reach it
        // are not acted on.
        val purchaseProcessing = FlatMapCompletableOperator(1, purchaseUpdates, mapper)
        val observer = NoOpCompletableObserver()
        purchaseProcessing.subscribe(observer)
        defaultUpdatesDisposable = observer
    }

    companion object {

        const val MANAGE_SUBSCRIPTIONS_URL =
            "https://play.google.com/store/account/subscriptions"

        private val instanceHolder =
            AtomicReference<BillingManager?>(null)

        @JvmStatic
        val instance: BillingManager
            get() {
                // Lock-free lazy singleton: a missing or released manager is replaced by a fresh
                // one through compareAndSet. If another thread installs its own manager first, the
                // outer loop rereads the holder and returns that one instead of the local
                // candidate.
                while (true) {
                    val manager = instanceHolder.get()
                    if (!isReleased(manager)) {
                        return manager!!
                    }
                    val newManager = BillingManager()
                    // Retries the swap only while the holder still holds the stale value; once
                    // another thread has changed it, the outer loop must check the new value
                    // again.
                    do {
                        if (instanceHolder.compareAndSet(manager, newManager)) {
                            return newManager
                        }
                    } while (instanceHolder.get() === manager)
                }
            }

        /**
         * Every purchase type other than "subscription", null included, is handled as an in-app
         * product.
         */
        private fun purchaseTypeToProductType(purchaseType: String?): String {
            return if (purchaseType == "subscription") "subs"
            else "inapp"
        }

        private fun resolvePendingValidationResourceId(purchaseToken: String): String? {
            val pendingValidations = Preferences.getPendingPurchaseValidations()
            return pendingValidations
                .firstOrNull { item -> item.purchaseToken == purchaseToken }
                ?.resourceId
        }

        private fun validOrNull(emitter: RxCompletableEmitter?): RxCompletableEmitter? =
            if (emitter != null && !emitter.isDisposed) emitter else null

        private fun <T> validOrNull(emitter: RxObservableEmitter<T>?): RxObservableEmitter<T>? =
            if (emitter != null && !emitter.isDisposed) emitter else null

        private fun <T> validOrNull(emitter: RxSingleEmitter<T>?): RxSingleEmitter<T>? =
            if (emitter != null && !emitter.isDisposed) emitter else null

        /**
         * A manager counts as released when none exists, or when its client was created and has
         * reached connection state 3, the state release() always sets in its finally block. A
         * manager whose client was never created is still usable.
         */
        private fun isReleased(manager: BillingManager?) = manager == null
                || manager.clientDelegate.isInitialized() && (manager
            .client as ClientImpl).connectionState == 3

        /**
         * Every product type except "subs" is consumable, including unknown types.
         */
        private fun isConsumableProductType(productType: String?) = productType != "subs"

        private fun InAppProduct.isConsumable() = isConsumableProductType(purchaseTypeToProductType(purchaseType))

        private fun ProductDetailsLike.isConsumable() = isConsumableProductType(productType)
    }
}
