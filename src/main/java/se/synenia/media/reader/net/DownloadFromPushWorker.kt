package se.synenia.media.reader.net

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.utils.Preferences
import se.synenia.prenly.domain.model.IssueIdentifier
import java.util.concurrent.CountDownLatch

/**
 * Downloads the issue a silent push names (input title_id, issue_id, sent_time). A failed download
 * is retried by WorkManager; an issue the user has no access to is given up.
 */
class DownloadFromPushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val titleId = inputData.getString("title_id")?.toIntOrNull() ?: return Result.failure()
        val issueId = inputData.getString("issue_id") ?: return Result.failure()
        val finished = CountDownLatch(1)
        var result = Result.retry()
        PrenlyIssueManager.getInstance().downloadIssue(IssueIdentifier(titleId, issueId), object : IssueManager.DownloadIssueCallback {
            override fun onDownloaded(issueIds: Array<IssueIdentifier>) {
                // The start page tells the user about titles that got a new issue this way.
                Preferences.setDownloadedTitles(titleId)
                result = Result.success()
                finished.countDown()
            }

            override fun onAccessDenied() {
                result = Result.failure()
                finished.countDown()
            }

            override fun onFail(throwable: Throwable) = finished.countDown()

            override fun onDownloadStarted() = Unit

            override fun onDownloadProgress(progress: Int) = Unit
        }, true)
        finished.await()
        return result
    }
}
