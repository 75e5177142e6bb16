package se.synenia.media.reader.job

import android.app.Activity
import se.synenia.media.reader.event.SharingUrlEvent
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.utils.RepositoryFactory

/**
 * Asks the server for the spread's share link and posts it as a SharingUrlEvent, which the open
 * screen turns into the share sheet. onSuccess or, without a link, onFailure runs on the activity's
 * main thread.
 */
class ShareSpreadJob(
    private val activity: Activity,
    private val spreadId: Int,
    private val onSuccess: Runnable,
    private val onFailure: Runnable,
) : Runnable {
    override fun run() {
        // Only the link matters here. A null or empty link counts as failure, whatever the error.
        val url = RepositoryFactory.obtainRepo().shareSpread(spreadId).data
        if (url.isNullOrEmpty()) {
            activity.runOnUiThread(onFailure)
        } else {
            // The event is posted before onSuccess is queued to the main thread.
            EventBus.getDefault().post(SharingUrlEvent(url))
            activity.runOnUiThread(onSuccess)
        }
    }
}
