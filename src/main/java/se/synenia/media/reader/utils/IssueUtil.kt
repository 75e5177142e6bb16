package se.synenia.media.reader.utils

import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.ReadingMode

/**
 * Any default other than replica, or replica without pages, reads as HTML.
 */
object IssueUtil {
    /** The view the issue is made to be read in. */
    fun determineDefaultView(issue: Issue): ReadingMode = issue.defaultView

    /** Replica for an issue made for replica that has its pages; otherwise the articles. */
    fun getReadingMode(issue: Issue): ReadingMode =
        if (determineDefaultView(issue) == ReadingMode.REPLICA && issue.hasReplica()) ReadingMode.REPLICA else ReadingMode.HTML
}
