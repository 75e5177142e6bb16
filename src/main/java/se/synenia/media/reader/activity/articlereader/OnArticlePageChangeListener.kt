package se.synenia.media.reader.activity.articlereader

import androidx.viewpager.widget.ViewPager
import se.synenia.media.reader.activity.ArticleReaderActivity
import se.synenia.media.reader.widget.ReaderPager

/** Keeps the reader's bars, dots and article list in step with the page shown. */
class OnArticlePageChangeListener(private val activity: ArticleReaderActivity, private val pager: ReaderPager) :
    ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        // The pager already has this position, so setting it again without smooth scrolling does
        // not move it.
        activity.setCurrentPage(position, false)
        activity.updateSectionInfo(position)
        activity.dotIndicator().setCurrentDot(position, true)
        activity.currentlyDisplayedArticleChanged(activity.currentArticleId)
    }
}
