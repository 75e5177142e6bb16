package unnamed

/** One JSON-RPC call: method name, named params and the call's id. */
class JsonRpcRequest(val params: Map<String, Any?>, val method: String, val id: Int)
