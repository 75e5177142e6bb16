/*
 * Sends a request to open an issue either to the article reader or to the replica page viewer,
 * depending on the issue's reading mode. The two shorter openIssue overloads turn an article ID
 * into an optional article destination and pass it to the full overload, which picks the path and
 * logs any exception. startArticleActivity and startReplicaActivity each check the requested issue
 * part first. When that part has valid ID links but lacks the target its own view needs, each
 * hands off to the other. All three public entry points are synchronized on this object.
 */
package se.synenia.media.reader.replica

import android.content.Intent

import androidx.fragment.app.FragmentActivity

import se.synenia.media.reader.activity.ArticleReaderActivity
import se.synenia.media.reader.replica.screens.ReplicaActivity
import se.synenia.media.reader.replica.screens.state.ReplicaSubDestination
import se.synenia.media.reader.utils.IssueUtil
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.ReadingMode

import unnamed.AppLog

object ReplicaNavigationHelper {

    /**
     * Opens with no search boxes. Any negative articleId gives no destination, so the replica path
     * opens by spread and page number instead of by article.
     */
    @Synchronized
    fun openIssue(
        contextIssueIdentifier: IssueIdentifier,
        issue: Issue,
        issuePartId: Int,
        articleId: Int,
        pageNumber: Int,
        callingContext: FragmentActivity
    ) {
        openIssue(
            contextIssueIdentifier,
            issue,
            issuePartId,
            pageNumber,
            null,
            if (articleId < 0) null else ReplicaSubDestination.Article(articleId),
            callingContext
        )
    }

    /**
     * Like the overload above, but it forwards search boxes. The boxes reach the replica view only
     * when there is no destination: articleId 12 gives Article(12), and the boxes are dropped.
     */
    @Synchronized
    fun openIssue(
        contextIssueIdentifier: IssueIdentifier,
        issue: Issue,
        issuePartId: Int,
        articleId: Int,
        pageNumber: Int,
        boxes: ReplicaSearchBoxes?,
        callingContext: FragmentActivity
    ) {
        openIssue(
            contextIssueIdentifier,
            issue,
            issuePartId,
            pageNumber,
            boxes,
            if (articleId < 0) null else ReplicaSubDestination.Article(articleId),
            callingContext
        )
    }

    /**
     * Only an Article destination carries over to HTML mode, as its article ID, or -1 without one.
     * Page number, boxes and other destinations are used only on the replica path.
     */
    @Synchronized
    fun openIssue(
        contextIssueIdentifier: IssueIdentifier,
        issue: Issue,
        issuePartId: Int,
        pageNumber: Int,
        boxes: ReplicaSearchBoxes?,
        destination: ReplicaSubDestination?,
        callingContext: FragmentActivity
    ) {
        try {
            if (IssueUtil.getReadingMode(issue) == ReadingMode.HTML) {
                startArticleActivity(
                    contextIssueIdentifier,
                    issue,
                    issuePartId,
                    (destination as? ReplicaSubDestination.Article)?.articleId ?: -1,
                    callingContext
                )
            } else {
                // No spread is requested here. A spread is set only when the issue part supplies
                // one inside startReplicaActivity.
                startReplicaActivity(
                    contextIssueIdentifier,
                    issue,
                    issuePartId,
                    pageNumber,
                    -1,
                    boxes,
                    destination,
                    callingContext
                )
            }
        } catch (e: Exception) {
            // Any failure, including the !! on an issue part that is not in the issue, is logged
            // and swallowed, so the caller gets no sign that nothing was opened.
            AppLog.e(e.message)
        }
    }

    private fun startArticleActivity(
        identifier: IssueIdentifier,
        issue: Issue,
        issuePartId: Int,
        articleId: Int,
        activity: FragmentActivity
    ) {
        // The reader opens at the article asked for (-1: the issue's start) unless the issue part
        // supplies its first article.
        var firstArticleId = articleId
        if (issuePartId != -1) {
            // This throws when issuePartId is not found in the issue; openIssue's catch logs it.
            val issuePart = issue.getIssuePartById(issuePartId)!!

            // Only use the issue part's own target when it has valid ID links
            if (!issuePart.hasNoValidIdLinks()) {
                // The part's own first article replaces the caller's choice: if article 40 was
                // asked for and the part's firstArticleId is 7, the reader opens at 7.
                firstArticleId = issuePart.firstArticleId
                // If the issue part has no first article, open its first page in the replica view instead.
                if (firstArticleId == -1) {
                    // The replica view is opened with an Article(0) destination and no page or
                    // spread.
                    startReplicaActivity(
                        identifier,
                        issue,
                        issuePartId,
                        -1,
                        -1,
                        null,
                        ReplicaSubDestination.Article(0),
                        activity
                    )
                    // This return keeps the article reader from also being started after the
                    // hand-off.
                    return
                }
            }
        }

        val intent: Intent =
            ArticleReaderActivity.buildActivityIntent(activity, identifier, issue.identifier, firstArticleId, null, true)
        // It is launched for a result, so the outcome is delivered back to the calling activity.
        activity.startActivityForResult(intent, 1)
    }

    private fun startReplicaActivity(
        identifier: IssueIdentifier,
        issue: Issue,
        issuePartId: Int,
        pageNumber: Int,
        spreadId: Int,
        boxes: ReplicaSearchBoxes?,
        destination: ReplicaSubDestination?,
        activity: FragmentActivity
    ) {
        // The parameter is shadowed so the issue part can override the spread passed in.
        var spreadId = spreadId
        if (issuePartId != -1) {
            val issuePart = issue.getIssuePartById(issuePartId)!!

            // Only use the issue part's own target when it has valid ID links
            if (!issuePart.hasNoValidIdLinks()) {
                // The part's first spread replaces the incoming spreadId, which every shown caller
                // passes as -1.
                spreadId = issuePart.firstSpreadId
                // If the issue part has no first spread, fall back to the article view.
                if (spreadId == -1) {
                    // Only an Article destination's ID survives this fallback; any other
                    // destination becomes -1.
                    startArticleActivity(
                        identifier,
                        issue,
                        issuePartId,
                        (destination as? ReplicaSubDestination.Article)?.articleId ?: -1,
                        activity
                    )
                    return
                }
            }
        }

        // A non-null destination wins. In that case spreadId, pageNumber and boxes are not passed
        // on at all.
        activity.startActivity(
            if (destination != null) {
                ReplicaActivity.startActivityWithDestinationIntent(
                    activity,
                    identifier,
                    issue.identifier,
                    destination
                )
            } else {
                ReplicaActivity.startActivityIntent(
                    activity,
                    identifier,
                    issue.identifier,
                    spreadId,
                    pageNumber,
                    boxes
                )
            }
        )
    }
}
