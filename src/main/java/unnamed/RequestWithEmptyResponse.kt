package unnamed

/** A JSON-RPC call without a value; onError hears the error of the last failed attempt. */
class RequestWithEmptyResponse(
    val source: () -> JsonRpcResponse,
    val block: (JsonRpcResponse) -> Unit,
    val onError: ((ApiError) -> Unit)? = null,
)
