package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.joda.time.LocalDate

/**
 * A full issue: its parts, sections, table of contents, replica spreads and inserts. Articles
 * are added with putArticles; createPages then builds the article reader's pages.
 */
@Serializable
class Issue(
    @SerialName("id") val id: String? = null,
    @SerialName("title_id") val titleId: Int = 0,
    @SerialName("name") val name: String? = null,
    @SerialName("slug") val slug: String? = null,
    // ISO date, for example "2024-05-17".
    @SerialName("publication_date") private val _publicationDate: String? = null,
    @SerialName("shareable") val isShareable: Boolean = false,
    @SerialName("default_view") val defaultView: ReadingMode = ReadingMode.HTML,
    @SerialName("parts") val parts: List<IssuePart> = emptyList(),
    @SerialName("sections") val sections: List<Section> = emptyList(),
    @SerialName("articles") val articleInfos: List<ArticleInfo> = emptyList(),
    @SerialName("replica_spreads") val replicaSpreads: List<ReplicaSpread> = emptyList(),
    @SerialName("insert_issues") val insertIssues: MutableList<InsertIssue> = mutableListOf()
) {
    /**
     * Not serialized. Holds loaded articles by id in insertion order, and a later put with the
     * same id replaces the entry.
     */
    @Transient
    private val articles = LinkedHashMap<Int, Article>()

    @Transient
    var templateInfoList: List<TemplateInfo> = emptyList()

    /**
     * Empty until createPages runs, and not rebuilt when articles are added later.
     */
    @Transient
    private var pages: List<PageInfo.Page> = emptyList()

    // The choice of the last getPages call, so getArticlePages gives positions in the same list.
    @Transient
    private var includeSectionPages = true

    /**
     * Parsed on every read. A value that is not an ISO date throws.
     */
    val publicationDate: LocalDate?
        get() = _publicationDate?.let { LocalDate.parse(it) }

    val identifier: IssueIdentifier
        get() = IssueIdentifier(titleId, id)

    fun hasReplica(): Boolean = replicaSpreads.isNotEmpty()

    fun getIssuePartById(partId: Int): IssuePart? = parts.firstOrNull { it.id == partId }

    fun getArticleInfo(articleId: Int): ArticleInfo? = articleInfos.firstOrNull { it.id == articleId }

    fun getSectionsByArticleId(articleId: Int): List<Section> = sections.filter { articleId in it.articleIds }

    fun putArticles(list: Collection<Article>?) {
        // A null list adds nothing.
        list?.forEach { articles[it.id] = it }
    }

    /** The loaded child articles of an article, in table-of-contents order, that match filter. */
    fun getChildArticles(articleId: Int, filter: (Article) -> Boolean): List<Article> =
        getArticleInfo(articleId)?.childArticleIds.orEmpty().mapNotNull { articles[it] }.filter(filter)

    fun getReplicaSpreadByPage(page: ReplicaPage?): ReplicaSpread? =
        page?.let { replicaSpreads.firstOrNull { spread -> spread.containsPage(it) } }

    /** The id of the first spread with a page box linking to the article, or -1. */
    fun getReplicaSpreadIdByArticlId(articleId: Int): Int =
        replicaSpreads.firstOrNull { spread ->
            spread.pages.any { page -> page.boxes.any { it.articleId == articleId } }
        }?.id ?: -1

    /**
     * One page per loaded top-level article in table-of-contents order, with a section page
     * before each change of section. A template article counts only when its template is in
     * templateInfoList, so that list must be set first.
     */
    fun createPages() {
        // Any article listed as a child of another is left out of the top level.
        val childIds = articleInfos.flatMap { it.childArticleIds }.toSet()
        val result = mutableListOf<PageInfo.Page>()
        var lastSection: Section? = null
        for (info in articleInfos) {
            // Articles not yet loaded are skipped, so createPages before putArticles gives no
            // pages.
            val article = articles[info.id] ?: continue
            if (info.id in childIds || !canRender(info)) continue
            val section = getSectionsByArticleId(info.id).firstOrNull()
            // Sections A, A, B give the pages A, article 1, article 2, B, article 3.
            if (section != null && section != lastSection) {
                result.add(PageInfo.Page(null, section))
            }
            // An article without a section resets this, so a later article of the earlier section
            // gets its section page again.
            lastSection = section
            result.add(PageInfo.Page(article, section))
        }
        pages = result
    }

    private fun canRender(info: ArticleInfo): Boolean =
        info.pageFormatType != ArticleInfo.PageFormatType.MUSTACHE_TEMPLATE.id ||
            templateInfoList.any { it.name == info.template }

    fun getPages(includeSections: Boolean): List<PageInfo> {
        includeSectionPages = includeSections
        // Indexes count from 0 in the filtered list, so one article's index differs with and
        // without section pages.
        return pages.filter { includeSections || it.isArticle() }.mapIndexed { index, page -> PageInfo(index, page) }
    }

    fun getArticlePages(articleId: Int): List<PageInfo> =
        getPages(includeSectionPages).filter { it.page.article?.id == articleId }
}
