package se.synenia.prenly.domain.model

/**
 * One page of the article reader at position; a section page has no article.
 */
data class PageInfo(val position: Int, val page: Page) {
    data class Page(val article: Article?, val section: Section?) {
        /**
         * Only article decides; section is ignored when both are set.
         */
        fun isArticle(): Boolean = article != null
    }
}
