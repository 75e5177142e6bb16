package se.synenia.media.reader.reader

import android.os.Handler
import android.os.Looper
import se.synenia.media.reader.activity.ArticleReaderActivity
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.utils.ArticleUtil
import se.synenia.media.reader.widget.ReaderTextView
import se.synenia.tts.SpeechText
import se.synenia.tts.TtsService
import se.synenia.tts.TtsTextEndListener
import se.synenia.tts.TtsTextStartListener

/**
 * Reads the article shown in the reader aloud through TtsService, one readable text view at a time,
 * marking the one being read. At the end of an article it steps the reader to the next page and reads
 * on; on the last page it stops.
 */
class Reader(private val activity: ArticleReaderActivity) : TtsTextStartListener, TtsTextEndListener {
    /** Posted when a link in the text was tapped while reading; reading has stopped. */
    class UrlSpanClickedEvent

    private val mainHandler = Handler(Looper.getMainLooper())
    private var reading = false
    /**
     * -1 matches no article, so the first start begins at position 0.
     */
    private var articleId = -1

    /** The text view to read next, counted in the article's readable text views. */
    private var position = 0
    /**
     * Speech id to view index and view, for the texts queued in the current round. It is cleared
     * whenever reading restarts or stops.
     */
    private val spoken = LinkedHashMap<Int, Pair<Int, ReaderTextView>>()
    private var lastSpeechId = 0

    fun isReading(): Boolean = reading

    fun startReading() {
        reading = true
        TtsService.addTextStartListener(this)
        TtsService.addTextEndListener(this)
        // Reading resumes at the last started text only within the same article; a new article
        // starts at its top.
        if (activity.currentArticleId != articleId) {
            articleId = activity.currentArticleId
            position = 0
        }
        speakFrom(position)
    }

    fun stopReading() {
        reading = false
        TtsService.removeTextStartListener(this)
        TtsService.removeTextEndListener(this)
        TtsService.stopTtsOnly()
        // Clears every marking, so no view stays highlighted after reading stops.
        spoken.values.forEach { it.second.setHighlighted(false) }
        spoken.clear()
    }

    /** Starts the article over, for example at a new speech rate. */
    fun resetPos() {
        position = 0
        if (reading) speakFrom(0)
    }

    fun onUrlSpanClicked() {
        if (!reading) return
        stopReading()
        EventBus.getDefault().post(UrlSpanClickedEvent())
    }

    private fun textViews(): List<ReaderTextView> {
        val issue = activity.issue ?: return emptyList()
        val article = issue.getArticlePages(articleId).firstOrNull()?.page?.article ?: return emptyList()
        val views = mutableListOf<ReaderTextView>()
        ArticleUtil.getFragmentsWithChildArticles(article, issue).filter { it.isReadable }.forEach { fragment ->
            fragment.forEachTextView(activity) { _, _, _, textView -> views += textView }
        }
        return views
    }

    private fun speakFrom(start: Int) {
        spoken.clear()
        val views = textViews()
        // An article with no readable text, or one already read to its end, moves straight on to
        // the next page.
        if (start >= views.size) {
            readNextPage()
            return
        }
        for (index in start until views.size) {
            // The first text replaces whatever is spoken; the rest queue behind it.
            val speechId = TtsService.speak(SpeechText(views[index].text), index > start)
            spoken[speechId] = index to views[index]
            // Only the end of this last queued text moves the reader on to the next page.
            lastSpeechId = speechId
        }
    }

    private fun readNextPage() {
        val finished = articleId
        // The new article id is read in a later main-thread task, after the step has taken effect.
        activity.autoStep()
        mainHandler.post {
            if (!reading) return@post
            articleId = activity.currentArticleId
            position = 0
            // An unchanged id means there was no next page, so playback stops.
            if (articleId == finished) activity.stopPlayback() else speakFrom(0)
        }
    }

    override fun onTextStart(text: String, speechId: Int) {
        // Posted to the main thread, where spoken and the views are changed.
        mainHandler.post {
            // Ids from an earlier, cleared round are ignored.
            val current = spoken[speechId] ?: return@post
            position = current.first
            spoken.values.forEach { it.second.setHighlighted(it === current) }
        }
    }

    override fun onTextEnd(text: String, speechId: Int, keepPlayback: Boolean) {
        mainHandler.post {
            // Ignores ends marked keepPlayback, ends of texts that are not last in the queue, and
            // ends from a cleared round.
            if (reading && !keepPlayback && speechId == lastSpeechId && spoken.containsKey(speechId)) {
                spoken[speechId]?.second?.setHighlighted(false)
                readNextPage()
            }
        }
    }
}
