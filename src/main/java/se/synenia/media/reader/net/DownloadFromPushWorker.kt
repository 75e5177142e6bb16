package se.synenia.media.reader.net

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.utils.Preferences
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo

/**
 * Downloads the issue a silent push message announced (input title_id, issue_id, sent_time). A
 * failed download is retried later; an issue the user has no access to is not.
 */
class DownloadFromPushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // The ids arrive as strings. A missing or non-numeric title id fails without a retry.
        val titleId = inputData.getString("title_id")?.toIntOrNull() ?: return Result.failure()
        val issueId = inputData.getString("issue_id") ?: return Result.failure()
        val done = CountDownLatch(1)
        // Stays retry when onFail fires, so a failed download is tried again later.
        var result = Result.retry()
        PrenlyIssueManager.getInstance().downloadIssue(IssueIdentifier(titleId, issueId), object : IssueManager.DownloadIssueCallback {
            override fun onAccessDenied() {
                result = Result.failure()
                done.countDown()
            }

            override fun onDownloadProgress(percent: Int) {}

            override fun onDownloadStarted() {}

            override fun onDownloaded(issueIds: Array<IssueIdentifier>) {
                // The write happens before countDown, so it is visible once await returns.
                Preferences.setDownloadedTitles(titleId)
                result = Result.success()
                done.countDown()
            }

            override fun onFail(throwable: Throwable) {
                done.countDown()
            }
        }, true)
        // Blocks this worker thread until access is denied, the download ends or it fails;
        // progress and start do not release it.
        done.await()
        // The manager stores the issue's state after this callback, before the download leaves its list.
        while (PrenlyIssueManager.getInstance().isDownloadingIssue(IssueInfo(titleId, issueId))) Thread.sleep(10)
        return result
    }
}
