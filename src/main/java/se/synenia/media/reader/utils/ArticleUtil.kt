package se.synenia.media.reader.utils

import android.text.Spanned
import android.text.style.QuoteSpan
import androidx.core.text.HtmlCompat
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import se.synenia.media.reader.model.articlereader.DocumentFragment
import se.synenia.media.reader.model.articlereader.FragmentAudioControl
import se.synenia.media.reader.model.articlereader.FragmentBox
import se.synenia.media.reader.model.articlereader.FragmentText
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.Issue

/**
 * Builds the fragments the reader shows for an article: its headline, the controls to listen to its
 * audio, then one fragment per paragraph of its document (HTML; a quoted paragraph is set in a box).
 * Each article's fragments are built once and kept in the ArticleFragmentStorage.
 */
object ArticleUtil : KoinComponent {
    private val storage: ArticleFragmentStorage by inject()

    /**
     * Built on the first call and stored; later calls return the stored list even if the article
     * changed.
     */
    fun getFragments(article: Article, issue: Issue): List<DocumentFragment> =
        storage.get(issue.id, article.id) ?: buildFragments(article, issue).also { storage.put(issue.id, article.id, it) }

    /** The article's fragments followed by those of its standard child articles, as a page shows them. */
    fun getFragmentsWithChildArticles(article: Article?, issue: Issue?): List<DocumentFragment> {
        if (article == null || issue == null) return emptyList()
        // Only child articles of type standard and subtype default are appended, each through the
        // same cache.
        return getFragments(article, issue) +
            issue.getChildArticles(article.id) { it.type == "standard" && it.subType == "default" }
                .flatMap { getFragments(it, issue) }
    }

    private fun buildFragments(article: Article, issue: Issue): List<DocumentFragment> {
        val fragments = mutableListOf<DocumentFragment>()
        // A blank or missing name gives no headline and no audio controls.
        article.name?.takeIf { it.isNotBlank() }?.let {
            // The first argument is the fragment's position: 0 for the headline, 2 for the first
            // paragraph after it.
            fragments += FragmentText(fragments.size, it, FragmentText.Kind.HEADLINE)
            fragments += FragmentAudioControl(issue, article)
        }
        val body = HtmlCompat.fromHtml(article.document.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        for (paragraph in paragraphs(body)) {
            val text = FragmentText(fragments.size, paragraph, FragmentText.Kind.BODY)
            // A paragraph with any quote span is wrapped in a box.
            fragments += if (paragraph.getSpans(0, paragraph.length, QuoteSpan::class.java).isEmpty()) text else FragmentBox(text)
        }
        return fragments
    }

    /** The blocks of the text, which fromHtml separates by blank lines, without their surrounding blanks. */
    private fun paragraphs(text: Spanned): List<Spanned> {
        val result = mutableListOf<Spanned>()
        var start = 0
        while (start < text.length) {
            val end = text.indexOf("\n\n", start).let { if (it < 0) text.length else it }
            val block = text.subSequence(start, end)
            // A whitespace-only block gives no paragraph.
            val first = block.indexOfFirst { !it.isWhitespace() }
            if (first >= 0) result += block.subSequence(first, block.indexOfLast { !it.isWhitespace() } + 1) as Spanned
            // Skips the separator; a third newline starts the next block and is trimmed as
            // whitespace.
            start = end + 2
        }
        return result
    }
}
