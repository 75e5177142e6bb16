package se.synenia.media.reader.utils

import se.synenia.media.reader.database.TitleCache
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.Title

/**
 * Only reads the cache; this call saves nothing.
 */
object IssueTitleFinder {
    /** The title the issue belongs to, from the loaded titles; null while they do not hold it. */
    @JvmStatic
    fun getAndSaveTitleForIssue(issue: Issue): Title? = TitleCache.getTitle(issue.titleId)
}
