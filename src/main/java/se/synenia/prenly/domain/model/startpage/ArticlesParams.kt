package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.Serializable

@Serializable
data class ArticlesParams(
    val titles: List<Int> = emptyList()
) {
    /**
     * fromMap drops entries that aren't numbers; a number such as 3.7 becomes 3.
     */
    companion object {
        /**
         * Reads "titles" as a list of numbers; a missing map or key gives no titles.
         */
        fun fromMap(map: Map<String, Any?>?): ArticlesParams =
            ArticlesParams((map?.get("titles") as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }.orEmpty())
    }
}
