package unnamed

import kotlinx.serialization.builtins.ListSerializer
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.Title
import se.synenia.prenly.domain.model.TitleGroup

/**
 * Kind 1: reads a full issue. Kind 2: reads the title groups, each keeping only the titles in
 * captured (a list of titles; null keeps all).
 */
class CapturedResultBlock<T>(private val kind: Int, private val captured: Any?) : (JsonRpcResponse) -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(response: JsonRpcResponse): T = if (kind == 1) {
        // Kind 1 only; every other kind takes the title-group branch.
        response.decode(Issue.serializer()) as T
    } else {
        val groups = response.decode(ListSerializer(TitleGroup.serializer()))
        val ids = (captured as List<Title>?)?.map { it.id }
        // Each group keeps only the ids of the captured titles. A null captured leaves the groups
        // unchanged, and the result is a new mutable list.
        groups.mapTo(mutableListOf()) { group -> if (ids == null) group else group.copy(titleIds = group.titleIds.filter { it in ids }) } as T
    }
}
