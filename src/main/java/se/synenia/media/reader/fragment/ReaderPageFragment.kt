package se.synenia.media.reader.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import se.synenia.media.reader.adapter.ReaderPagerAdapter
import se.synenia.media.reader.event.ReaderTextSettingsChangedEvent
import se.synenia.media.reader.reader.Reader
import se.synenia.media.reader.widget.ReaderPageLayout
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/** One article page of the reader: the article's fragments in a ReaderPageLayout. */
class ReaderPageFragment : BaseFragment() {
    /**
     * These come from setup, not the arguments, so a re-created fragment has them only if setup
     * runs again. Without an issue, the view stays empty.
     */
    private var contextIssue: IssueIdentifier? = null
    private var issue: Issue? = null
    private var reader: Reader? = null
    private var onArticleScrolled: ReaderPagerAdapter.OnArticleScrolled? = null
    private var layout: ReaderPageLayout? = null

    /**
     * Read from the arguments on every access. Throws if the fragment has no arguments, which
     * newInstance always sets.
     */
    val articleId: Int
        get() = requireArguments().getInt(ARG_ARTICLE_ID)

    /** The adapter calls this before the page's view is made. */
    fun setup(contextIssue: IssueIdentifier, issue: Issue, reader: Reader?, onArticleScrolled: ReaderPagerAdapter.OnArticleScrolled?) {
        this.contextIssue = contextIssue
        this.issue = issue
        this.reader = reader
        this.onArticleScrolled = onArticleScrolled
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ReaderPageLayout(inflater.context, null).also { layout = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val issue = issue ?: return
        val article = issue.getArticlePages(articleId).firstOrNull()?.page?.article ?: return
        // Without a context issue, the issue's own identifier is used. Scroll positions are passed
        // on only when a listener was given.
        layout?.init(contextIssue ?: issue.identifier, issue, article, reader) { onArticleScrolled?.onScrolled(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        layout = null
    }

    /** The page follows changed reader settings (the fragment hears events while started). */
    fun onEventMainThread(event: ReaderTextSettingsChangedEvent) {
        // Does nothing while the fragment has no view.
        layout?.applyValues(event.values)
    }

    /** Scrolls to a child article of this page, or to the top for the page's own article. */
    fun scrollToArticle(articleId: Int) {
        // Ignored while no view exists, for example before onCreateView or after onDestroyView.
        layout?.scrollToArticle(articleId)
    }

    companion object {
        private const val ARG_ARTICLE_ID = "article_id"

        @JvmStatic
        fun newInstance(articleId: Int) = ReaderPageFragment().apply { arguments = bundleOf(ARG_ARTICLE_ID to articleId) }
    }
}
