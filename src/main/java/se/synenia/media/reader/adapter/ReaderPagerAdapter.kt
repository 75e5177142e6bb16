package se.synenia.media.reader.adapter

import android.app.Activity
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import se.synenia.media.reader.fragment.BaseFragment
import se.synenia.media.reader.fragment.HtmlViewPageFragment
import se.synenia.media.reader.fragment.ReaderPageFragment
import se.synenia.media.reader.reader.Reader
import se.synenia.media.reader.utils.IssueUtil
import se.synenia.prenly.domain.model.ArticleInfo
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.PageInfo
import se.synenia.prenly.domain.model.ReadingMode

/**
 * The article reader's pages: an article page for each article (a web page for a template
 * article), and a section page before each section unless the issue is read as replica.
 */
class ReaderPagerAdapter(
    private val activity: Activity,
    fragmentManager: FragmentManager,
    private val contextIssue: IssueIdentifier,
    private val issue: Issue,
    private val reader: Reader,
    private val onArticleScrolled: OnArticleScrolled,
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /** Told the scroll offset of the article page being read. */
    interface OnArticleScrolled {
        fun onScrolled(scrollPos: Int)
    }

    /**
     * Section pages are requested only when the issue is not read as replica. The list is fixed at
     * construction, so a changed issue needs a new adapter.
     */
    private val pages: List<PageInfo> = issue.getPages(IssueUtil.getReadingMode(issue) != ReadingMode.REPLICA)

    override fun getCount(): Int = pages.size

    fun getPage(position: Int): PageInfo? = pages.getOrNull(position)

    override fun getItem(position: Int): BaseFragment {
        val page = pages[position].page
        val article = page.article
        return when {
            // A page without an article is a section page. The id is -1 when it has no section
            // either.
            article == null -> HtmlViewPageFragment.forSection(page.section?.id ?: -1)
            // Template articles are matched by the template type's id and render as web pages.
            issue.getArticleInfo(article.id)?.pageFormatType == ArticleInfo.PageFormatType.MUSTACHE_TEMPLATE.id ->
                HtmlViewPageFragment.forArticle(article.id)
            else -> ReaderPageFragment.newInstance(article.id)
        }
    }

    /** Fragments the pager restores from saved state get their issue and reader here as well. */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also {
            if (it is ReaderPageFragment) it.setup(contextIssue, issue, reader, onArticleScrolled)
        }

    /** The position of the article's first page; 0 when it has none. */
    fun getItemPositionByArticleId(articleId: Int): Int =
        pages.indexOfFirst { it.page.article?.id == articleId }.coerceAtLeast(0)

    /** The id of the article at position; -1 for a section page or a position with no page. */
    fun getArticleIdByItemPosition(position: Int): Int = getPage(position)?.page?.article?.id ?: -1
}
