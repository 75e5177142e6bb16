package se.synenia.media.reader.job

import android.app.Activity
import java.util.function.IntConsumer
import se.synenia.media.reader.R
import se.synenia.media.reader.event.SharingUrlEvent
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.utils.ParametrizedRunnable
import se.synenia.media.reader.utils.RepositoryFactory

/**
 * Asks the server for the article's share link and posts it as a SharingUrlEvent, which the open
 * screen turns into the share sheet. onFinished runs on activity's main thread, given the error's
 * message when there is no link.
 */
class ShareArticleJob(
    private val activity: Activity,
    private val issueId: String,
    private val articleId: Int,
    private val setMax: IntConsumer,
    private val onFinished: ParametrizedRunnable<String>,
) : Runnable {
    override fun run() {
        val result = RepositoryFactory.obtainRepo().shareArticle(issueId, articleId)
        val url = result.data
        // Any error, or an empty link, counts as a failure, even when the result also holds a
        // link.
        if (result.error == null && !url.isNullOrEmpty()) {
            EventBus.getDefault().post(SharingUrlEvent(url))
        } else {
            // args is set only on failure. On success, onFinished keeps whatever args it had.
            onFinished.args = result.error?.message ?: activity.getString(R.string.an_error_occurred)
        }
        // onFinished runs in both cases, after the event has been posted.
        activity.runOnUiThread(onFinished)
    }
}
