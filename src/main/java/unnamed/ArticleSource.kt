package unnamed

/** Asks for articles of an issue: kind 0 without, kind 1 with their documents. */
class ArticleSource(
    private val repository: PrenlyRepository,
    private val issueId: String,
    private val articleIds: Collection<Int>,
    private val backgroundCall: Boolean,
    private val kind: Int,
) : () -> JsonRpcResponse {
    /**
     * Only kind 1 asks for documents; every other kind sends false. The JSON-RPC id is always 0.
     */
    override fun invoke(): JsonRpcResponse = repository.apiClientHolder.execute(
        JsonRpcRequest(hashMapOf("issue_id" to issueId, "article_ids" to articleIds.toList(), "with_document" to (kind == 1)), "Issue.articles", 0),
        backgroundCall
    )
}
