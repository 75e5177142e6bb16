/*
 * Maps archive data to adapter rows. Plain issue entries and search hits go through
 * sourceToAdapterItem, and a bare IssueInfo goes through issueInfoToAdapterItem; both build issue
 * cells with issueItem. A row's loading flag is whether the matching OpeningIssue key, for an
 * article, a page or a whole issue, is in openingIssues. Issue cells also carry that issue's entry
 * from downloads.
 */
package se.synenia.media.reader.screens.adapter

import se.synenia.media.reader.database.TitleCache
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem
import se.synenia.media.reader.screens.adapter.items.SearchArticleItem
import se.synenia.media.reader.screens.adapter.items.SearchReplicaItem
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo

/**
 * Turns loaded issues and search hits into adapter rows, with the issue's download state and
 * whether it is being opened. A hit on an article opens the article; a hit on a replica page
 * opens that page; any other hit is its issue.
 */
class ArchiveAdapterItemConverter {
    /**
     * Unlike issueInfoToAdapterItem, an issue entry whose title is not cached still becomes a row,
     * with a null title name.
     */
    fun sourceToAdapterItem(
        item: SearchSourceItem,
        openingIssues: Set<OpeningIssue>,
        downloads: Map<IssueIdentifier, PrenlyIssueManager.DownloadProgress>,
    ): PublicationPreviewAdapterItem = when (item) {
        is SearchSourceItem.IssueItem -> issueItem(item.issueInfo, TitleCache.getTitle(item.issueInfo.titleId)?.name, openingIssues, downloads)
        is SearchSourceItem.SearchHit -> {
            val hit = item.entry
            val id = hit.issueIdentifier
            val articleId = hit.articleId
            val spreadId = hit.spreadId
            val pageNumber = hit.pageNumber
            // An article id wins even when the hit also has a spread and a page. A replica row
            // needs both spreadId and pageNumber, so a hit with only one of them falls through to
            // an issue row.
            if (articleId != null) {
                SearchArticleItem(
                    id, articleId, hit.titleName, hit.publicationDate, hit.headline, hit.excerpt, hit.sectionName, hit.media,
                    OpeningIssue.article(id, articleId) in openingIssues,
                )
            } else if (spreadId != null && pageNumber != null) {
                // The hit's boxes are packed with the title, issue, spread and page, so the
                // replica screen opened from this row receives them.
                SearchReplicaItem(
                    id, spreadId, pageNumber, hit.titleName, hit.publicationDate, hit.excerpt, hit.media,
                    ReplicaSearchBoxes(id.titleId, id.issueId, spreadId, pageNumber, hit.hitBoxes),
                    OpeningIssue.page(id, pageNumber) in openingIssues,
                )
            } else {
                // An issue row from a hit takes the hit's description as its issue name and the
                // hit's media as its cover.
                IssueArchiveItem(id, hit.titleName, hit.description, hit.media, OpeningIssue.issue(id) in openingIssues, downloads[id])
            }
        }
    }

    /** Null for an issue whose title the app no longer offers. */
    fun issueInfoToAdapterItem(
        issueInfo: IssueInfo,
        openingIssues: Set<OpeningIssue>,
        downloads: Map<IssueIdentifier, PrenlyIssueManager.DownloadProgress>,
    ): PublicationPreviewAdapterItem? {
        val title = TitleCache.getTitle(issueInfo.titleId) ?: return null
        return issueItem(issueInfo, title.name, openingIssues, downloads)
    }

    private fun issueItem(
        issueInfo: IssueInfo,
        titleName: String?,
        openingIssues: Set<OpeningIssue>,
        downloads: Map<IssueIdentifier, PrenlyIssueManager.DownloadProgress>,
    ): IssueArchiveItem {
        // The identifier is the key for both the opening check and the download lookup; an issue
        // with no download entry gets null.
        val id = issueInfo.identifier
        return IssueArchiveItem(id, titleName, issueInfo.name, issueInfo.thumbnail, OpeningIssue.issue(id) in openingIssues, downloads[id])
    }
}
