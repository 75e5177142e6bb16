package se.synenia.media.reader.job

import org.joda.time.DateTime
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.utils.Preferences

/**
 * Deletes the downloaded issues of titles the app no longer has (once it knows its titles) and
 * those downloaded longer ago than the auto-delete days (none when that setting is 0).
 */
class DeleteOldIssuesJob(private val titleIds: List<Int>) : Runnable {
    override fun run() {
        val days = Preferences.getAutoDeleteDays()
        // Example: with 30 days, an issue downloaded before now minus 30 days counts as expired.
        val oldest = DateTime.now().minusDays(days)
        for (issue in IssueInfoCache.getDownloadedIssues()) {
            // An issue without a download date never expires.
            val expired = days > 0 && issue.downloadedDate?.isBefore(oldest) == true
            // An empty titleIds means the titles are not known yet, so no issue is removed because
            // of its title.
            if ((titleIds.isNotEmpty() && issue.titleId !in titleIds) || expired) {
                PrenlyIssueManager.getInstance().deleteDownloadedIssue(issue.identifier)
            }
        }
    }
}
