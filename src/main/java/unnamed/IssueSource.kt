/*
 * Runs the Issue.get JSON-RPC call for one issue through the repository's client. backgroundCall
 * is passed through unchanged, and the request id is always 0.
 */
package unnamed

import se.synenia.prenly.domain.model.IssueIdentifier

/** Asks for a full issue. */
class IssueSource(
    private val repository: PrenlyRepository,
    private val identifier: IssueIdentifier,
    private val backgroundCall: Boolean,
) : () -> JsonRpcResponse {
    override fun invoke(): JsonRpcResponse = repository.apiClientHolder.execute(
        JsonRpcRequest(hashMapOf("title_id" to identifier.titleId, "issue_id" to identifier.issueId), "Issue.get", 0),
        backgroundCall
    )
}
