/*
 * Shows a child article's headline in a vertical card. init sets the text and a click that shows
 * the article alone in the hosting ArticleReaderActivity. applyValues restyles the headline from
 * the reader settings, so it must be called again whenever those settings change.
 */
package se.synenia.media.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import se.synenia.media.reader.activity.ArticleReaderActivity
import se.synenia.media.reader.model.DisplayMode
import se.synenia.media.reader.model.ReaderSettingsValues
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/** A card for one child article at the foot of an article page; a tap shows that article over the pages. */
class ReaderChildArticleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val headline = TextView(context)

    init {
        orientation = VERTICAL
        addView(headline)
    }

    fun init(contextIssueIdentifier: IssueIdentifier, issue: Issue, article: Article) {
        headline.text = article.name
        // If the view's context is not an ArticleReaderActivity, the click does nothing.
        setOnClickListener { (context as? ArticleReaderActivity)?.showSingleArticle(article) }
    }

    fun applyValues(values: ReaderSettingsValues) {
        // The foreground colour comes from the display mode, matching the page text.
        headline.setTextColor(values.displayMode.getColor(DisplayMode.ColorType.foregroundColor, context))
        headline.typeface = values.typeface
        headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, values.textSize())
    }
}
