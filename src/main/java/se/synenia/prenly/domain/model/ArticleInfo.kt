package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An issue's table-of-contents entry for one article. template names the TemplateInfo that
 * renders a MUSTACHE_TEMPLATE article.
 */
@Serializable
data class ArticleInfo(
    @SerialName("id") val id: Int = 0,
    @SerialName("headline") val headline: String? = null,
    @SerialName("image") val imageData: IssueMedia? = null,
    @SerialName("page_format_type") val pageFormatType: Int = PageFormatType.PRENLY_DOCUMENT.id,
    @SerialName("template") val template: String? = null,
    @SerialName("child_article_ids") val childArticleIds: List<Int> = emptyList()
) {
    /**
     * id matches page_format_type. Issue.canRender treats any id other than MUSTACHE_TEMPLATE's as
     * renderable.
     */
    enum class PageFormatType(val id: Int) {
        PRENLY_DOCUMENT(1),
        MUSTACHE_TEMPLATE(2)
    }
}
