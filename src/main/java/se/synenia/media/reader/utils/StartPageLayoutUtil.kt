package se.synenia.media.reader.utils

import se.synenia.prenly.domain.model.startpage.StartPageComponentData
import se.synenia.prenly.domain.model.startpage.StartPagePart
import se.synenia.prenly.domain.model.startpage.StartPagePartTitleGroup

/** The issue lists a start page needs: for each part that shows titles' issues, which and how many. */
object StartPageLayoutUtil {
    /** A title group part shows the user's favourite titles; parts without titles need no list. */
    @JvmStatic
    fun getStartPageTitlesAndLimit(layout: List<StartPagePart>, favoriteTitles: List<Int>): List<StartPageComponentData> =
        layout.mapNotNull { part ->
            val titles = if (part is StartPagePartTitleGroup) favoriteTitles else part.titleIds
            // A part with no titles, or a title group while the user has no favourites, is
            // dropped. The result can then be shorter than layout, and its indices need not match
            // layout's.
            if (titles.isEmpty()) null else StartPageComponentData(titles, part.issueLimit, part.issues)
        }
}
