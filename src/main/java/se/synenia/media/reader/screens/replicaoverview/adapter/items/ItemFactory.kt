package se.synenia.media.reader.screens.replicaoverview.adapter.items

import se.synenia.media.reader.screens.replicaoverview.ReplicaOverviewViewModel.SelectedPage
import se.synenia.prenly.domain.model.InsertIssue
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier

/** Makes the overview items of an issue: its first spread as the issue's first page, then its other spreads. */
object ItemFactory {
    /** The spread at the selected page's index is selected, in the selected issue only. */
    fun createDisplayObjectsForIssue(issue: Issue, selectedIssue: IssueIdentifier, selectedPage: SelectedPage, showTitle: Boolean): List<OverviewItem> =
        issue.replicaSpreads.mapIndexed { index, spread ->
            val bookmark = Bookmark(spread.part.orEmpty(), issue.identifier)
            // Only a Spread selection selects an item; any other kind of SelectedPage selects
            // none.
            val selected = issue.identifier == selectedIssue && selectedPage is SelectedPage.Spread && selectedPage.index == index
            if (index == 0) {
                val page = spread.pages.firstOrNull()
                // A first spread with no pages falls back to the spread's first page number and a
                // null image.
                FirstPageItem(page?.imageMedia, issue.identifier, issue.name, page?.pageNumber ?: spread.firstPageNumber, bookmark, selected, spread.id, showTitle, spread.part.orEmpty())
            } else {
                // A missing left or right page gets page number -1.
                SpreadItem(
                    spread.part.orEmpty(), spread.id, spread.leftPage?.pageNumber ?: -1, spread.rightPage?.pageNumber ?: -1,
                    spread.getLeftPageImageMedia(), spread.getRightPageImageMedia(), issue.identifier, bookmark, selected,
                )
            }
        }

    /** An inserted issue, before it is loaded: its cover under its name. */
    fun createFirstPage(insertIssue: InsertIssue): FirstPageItem =
        FirstPageItem(insertIssue.thumbnail, insertIssue.issueIdentifier, insertIssue.name, 1, null, false, 0, true, "")
}
