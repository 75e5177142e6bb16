package unnamed

/** Asks for the share link of an article. */
class ShareArticleSource(private val repository: PrenlyRepository, private val issueId: String, private val articleId: Int) : () -> JsonRpcResponse {
    /**
     * issue_id is sent as a string and article_id as a number.
     */
    override fun invoke(): JsonRpcResponse = repository.apiClientHolder.execute(
        JsonRpcRequest(hashMapOf("issue_id" to issueId, "article_id" to articleId), "Article.share", 0), false
    )
}
