package se.synenia.media.reader.utils

import se.synenia.media.reader.database.IssueInfoWriter
import se.synenia.prenly.domain.model.IssueInfo

/**
 * A fresh writer on each call, over the same info object.
 */
object IssueInfoUtil {
    /** A writer that changes the given info and stores it on commit. */
    fun getWriter(issueInfo: IssueInfo): IssueInfoWriter = IssueInfoWriter(issueInfo)
}
