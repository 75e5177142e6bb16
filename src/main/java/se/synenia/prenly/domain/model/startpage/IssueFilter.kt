package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.Serializable

/**
 * Which issues a start-page part shows: up to limit issues of each title, or the named issues when
 * issues is set.
 */
@Serializable
data class IssueFilter(
    val titles: List<Int> = emptyList(),
    val limit: Int = 1,
    val issues: List<String>? = null
) {
    /**
     * A missing limit gives 1 and a missing issues stays null; issue values are stringified, so 12
     * gives "12" but 12.0 gives "12.0".
     */
    companion object {
        /**
         * Reads the same keys as the JSON form; numbers may come as any Number type.
         */
        fun fromMap(map: Map<String, Any?>?): IssueFilter = IssueFilter(
            titles = (map?.get("titles") as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }.orEmpty(),
            limit = (map?.get("limit") as? Number)?.toInt() ?: 1,
            issues = (map?.get("issues") as? List<*>)?.mapNotNull { it?.toString() }
        )
    }
}
