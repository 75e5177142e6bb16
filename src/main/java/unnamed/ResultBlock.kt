package unnamed

import kotlinx.serialization.builtins.ListSerializer
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.SupportCodeResponse

/** Reads a JSON-RPC result: kind 0 a list of articles, 1 a support code, any other none. */
class ResultBlock<T>(private val kind: Int) : (JsonRpcResponse) -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(response: JsonRpcResponse): T = when (kind) {
        0 -> response.decode(ListSerializer(Article.serializer())).toMutableList()
        1 -> response.decode(SupportCodeResponse.serializer())
        else -> Unit
    } as T
}
