/*
 * Holds the issue the article reader shows and rebuilds the article list each time an article is
 * displayed. setInitialData must come first; until then articleDisplayed returns without doing
 * anything. The list goes out on a BehaviorSubject, so a new subscriber gets the latest list at
 * once. Taps on list rows go out as article ids on a PublishSubject and are not replayed.
 */
package se.synenia.media.reader.screens.articlereader

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.ArticleListItem
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.utils.IssueUtil
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.ReadingMode

/** The article reader's list of the issue's articles, the article shown, and the article picked in the list. */
class ArticleReaderViewModel(application: Application) : AndroidViewModel(application) {
    /** The rows of the article list: a summary, then one row per article with the shown one selected. */
    data class ArticleListState(val items: List<ArticleListItem>)

    private val listState = BehaviorSubject.create<ArticleListState>()
    private val selectedArticleId = PublishSubject.create<Int>()
    private var issue: Issue? = null
    /**
     * -1 means no article has been shown yet, and an article id of -1 never sends an open event.
     */
    private var displayedArticleId = -1

    /**
     * One listener is shared by every article row; the position argument is not used.
     */
    private val onItemClicked = object : ArticleListItem.ArticleListItemArticle.OnItemClickedListener {
        override fun onItemClicked(itemId: Int, position: Int) = selectedArticleId.onNext(itemId)
    }

    fun getArticleListState(): Observable<ArticleListState> = listState.hide()

    fun getCurrentlySelectedArticleId(): Observable<Int> = selectedArticleId.hide()

    fun setInitialData(issue: Issue, articleId: Int, logPublicationOpen: Boolean) {
        this.issue = issue
        if (logPublicationOpen) Analytics.sendPublicationOpen(issue)
        articleDisplayed(articleId)
    }

    fun articleDisplayed(articleId: Int) {
        val issue = issue ?: return
        // An open event is sent only when the displayed article changes, so reporting the same id
        // again logs nothing.
        if (articleId != displayedArticleId && articleId != -1) {
            Analytics.sendArticleOpen(issue, issue.getArticlePages(articleId).firstOrNull()?.page?.article)
        }
        displayedArticleId = articleId
        // Pages are requested with the flag set unless the reading mode is replica. Pages without
        // an article are dropped, and each remaining one is paired with its section.
        val pages = issue.getPages(IssueUtil.getReadingMode(issue) != ReadingMode.REPLICA).mapNotNull { it.page.article?.let { a -> a to it.page.section } }
        // The summary row comes first. Each article row's subtitle joins the section name and the
        // page label with ", " and skips nulls, so a row that has only a section shows just the
        // section name.
        listState.onNext(ArticleListState(
            listOf(ArticleListItem.ArticleListItemSummary(issue.name.orEmpty())) +
                pages.map { (article, section) ->
                    ArticleListItem.ArticleListItemArticle(
                        article.id,
                        article.name.orEmpty(),
                        listOfNotNull(section?.name, pageNumber(issue, article.id)).joinToString(", "),
                        article.id == articleId,
                        onItemClicked,
                    )
                }
        ))
    }

    /** The replica page the article is on; null without one. */
    private fun pageNumber(issue: Issue, articleId: Int): String? =
        issue.replicaSpreads.flatMap { it.pages }.firstOrNull { page -> page.boxes.any { it.articleId == articleId } }
            ?.let { getApplication<Application>().getString(R.string.article_list_page, it.pageNumber) }
}
