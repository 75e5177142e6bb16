/*
 * Describes which issue to open and, optionally, an article or page inside it, with -1 meaning
 * "none" for either number. Equality and hashing use all three fields, so two requests for the
 * same target compare and hash alike.
 */
package se.synenia.media.reader.service.issuedownloadservice

import se.synenia.prenly.domain.model.IssueIdentifier

class OpeningIssue(
    val issueIdentifier: IssueIdentifier,
    val articleId: Int = -1,
    val pageNr: Int = -1
) {
    /**
     * Only the article id is checked; a page-only request returns false here.
     */
    fun hasArticle() = articleId >= 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OpeningIssue

        if (issueIdentifier != other.issueIdentifier) return false
        if (articleId != other.articleId) return false
        return pageNr == other.pageNr
    }

    override fun hashCode(): Int {
        var result = issueIdentifier.hashCode()
        result = 31 * result + articleId
        result = 31 * result + pageNr
        return result
    }

    /**
     * Each factory sets at most one of articleId or pageNr and leaves the other at -1.
     */
    companion object {
        fun issue(issueIdentifier: IssueIdentifier) = OpeningIssue(issueIdentifier)
        fun article(issueIdentifier: IssueIdentifier, articleId: Int) =
            OpeningIssue(issueIdentifier, articleId = articleId)
        fun page(issueIdentifier: IssueIdentifier, pageNr: Int) =
            OpeningIssue(issueIdentifier, pageNr = pageNr)
    }
}
