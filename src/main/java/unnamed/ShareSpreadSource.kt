package unnamed

/** Asks for the share link of a replica spread. */
class ShareSpreadSource(private val repository: PrenlyRepository, private val spreadId: Int) : () -> JsonRpcResponse {
    /**
     * spread_id is sent as a number; no other params go along.
     */
    override fun invoke(): JsonRpcResponse = repository.apiClientHolder.execute(
        JsonRpcRequest(hashMapOf("spread_id" to spreadId), "Spread.share", 0), false
    )
}
