/*
 * Pages zero or one fragment. setArticle stores the issue, article and reader and tells the pager
 * to rebuild. Each fragment the pager creates or restores is then set up from those fields.
 */
package se.synenia.media.reader.activity

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import se.synenia.media.reader.adapter.ReaderPagerAdapter
import se.synenia.media.reader.fragment.ReaderPageFragment
import se.synenia.media.reader.reader.Reader
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/** The one page shown over the reader's pages: a single article, once setArticle names it. */
class SingleFragmentAdapter(fragmentManager: FragmentManager, private val onArticleScrolled: ReaderPagerAdapter.OnArticleScrolled) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var contextIssue: IssueIdentifier? = null
    private var issue: Issue? = null
    private var article: Article? = null
    private var reader: Reader? = null

    fun setArticle(contextIssue: IssueIdentifier, issue: Issue, article: Article, reader: Reader?, activity: ArticleReaderActivity) {
        this.contextIssue = contextIssue
        this.issue = issue
        this.article = article
        this.reader = reader
        notifyDataSetChanged()
    }

    /**
     * There is no page until setArticle has run. Only then are the fields that getItem and
     * instantiateItem unwrap set.
     */
    override fun getCount(): Int = if (article == null) 0 else 1

    /**
     * POSITION_NONE makes the pager drop its fragment on every change, so a new article replaces
     * the old page instead of keeping it.
     */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun getItem(position: Int): Fragment = ReaderPageFragment.newInstance(article!!.id)

    /**
     * Setup runs here, not in getItem, so a fragment restored from saved state also gets its issue
     * and reader.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also {
            (it as ReaderPageFragment).setup(contextIssue!!, issue!!, reader, onArticleScrolled)
        }
}
