package unnamed

/** A JSON-RPC call (source) and how its result becomes the value asked for (block). */
class RequestWithResult<T>(val source: () -> JsonRpcResponse, val block: (JsonRpcResponse) -> T)
