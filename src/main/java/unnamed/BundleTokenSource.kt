package unnamed

import se.synenia.prenly.domain.model.IssueIdentifier

/** Asks for the token that grants an issue's bundle download; prevBundleToken is the earlier one. */
class BundleTokenSource(
    private val repository: PrenlyRepository,
    private val identifier: IssueIdentifier?,
    private val prevBundleToken: String?,
) : () -> JsonRpcResponse {
    /**
     * A null identifier sends null title and issue ids. This is always a foreground call with
     * JSON-RPC id 0.
     */
    override fun invoke(): JsonRpcResponse = repository.apiClientHolder.execute(
        JsonRpcRequest(
            hashMapOf("title_id" to identifier?.titleId, "issue_id" to identifier?.issueId, "prev_bundle_token" to prevBundleToken),
            "Issue.bundleToken", 0
        ),
        false
    )
}
