package unnamed

/**
 * Reads a text result: kind 0 the custom strings, which are also kept in the cache; kind 1 and 2
 * a share link.
 */
class RepositoryResultBlock(private val repository: PrenlyRepository, private val kind: Int) : (JsonRpcResponse) -> String? {
    override fun invoke(response: JsonRpcResponse): String? {
        val text = response.text()
        // A null text is returned but not saved, so the cache keeps its previous strings.
        if (kind == 0 && text != null) repository.cacheProvider.saveCustomContent(text)
        return text
    }
}
