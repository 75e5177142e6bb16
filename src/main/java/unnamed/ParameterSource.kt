package unnamed

import se.synenia.prenly.domain.model.ProductPurchaseValidationParams
import se.synenia.prenly.domain.model.PurchaseValidationParams

/**
 * Kind 10: validates a store purchase (param: PurchaseValidationParams; only the first product id
 * is sent, the issue only for one-time purchases). Kind 11: asks for a support code for the device
 * info (param: a map).
 */
class ParameterSource(private val kind: Int, private val repository: PrenlyRepository, private val param: Any) : () -> JsonRpcResponse {
    override fun invoke(): JsonRpcResponse {
        // Any kind other than 10 is sent as a support code request.
        val request = if (kind == 10) {
            // For kind 10 param must be PurchaseValidationParams, or the cast throws.
            val purchase = param as PurchaseValidationParams
            val params = hashMapOf<String, Any?>("package_name" to purchase.packageName, "payload" to purchase.purchaseToken)
            // With no product ids, product_name is left out.
            purchase.productIds.firstOrNull()?.let { params["product_name"] = it }
            (purchase as? ProductPurchaseValidationParams)?.let { params["resource_id"] = it.resourceId }
            JsonRpcRequest(params, "Device.purchase", 0)
        } else {
            JsonRpcRequest(hashMapOf("data" to param), "Device.supportCode", 0)
        }
        // Never sent as a background call.
        return repository.apiClientHolder.execute(request, false)
    }
}
