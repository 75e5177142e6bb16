package unnamed

import kotlinx.serialization.builtins.ListSerializer
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.BundleResponse

/** Reads a JSON-RPC result: kind 27 a list of articles, 28 a bundle token, any other none. */
class SharedResultBlock<T>(private val kind: Int) : (JsonRpcResponse) -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(response: JsonRpcResponse): T = when (kind) {
        27 -> response.decode(ListSerializer(Article.serializer())).toMutableList()
        28 -> response.decode(BundleResponse.serializer())
        else -> Unit
    } as T
}
