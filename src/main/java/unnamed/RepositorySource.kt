package unnamed

/** The calls without params: kind 0 the title groups, kind 1 the custom strings. */
class RepositorySource(private val repository: PrenlyRepository, private val kind: Int) : () -> JsonRpcResponse {
    /**
     * Every kind other than 0 asks for the custom strings.
     */
    override fun invoke(): JsonRpcResponse = repository.apiClientHolder.execute(
        JsonRpcRequest(hashMapOf(), if (kind == 0) "Title.groups" else "Device.customStrings", 0), false
    )
}
