/*
 * User and view events that the title page's screen reports to its view model. They cover loading,
 * back presses, reaching the list's end, the header scrolling away, item, delete and download
 * clicks, retry and reload, collapsing an item's text and clicks on an item's icon.
 */
package se.synenia.media.reader.screens.titlepage

import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem
import se.synenia.media.reader.screens.adapter.items.RemovableItem

sealed class TitlePageViewAction {
    data object BackPressed : TitlePageViewAction()
    data object ViewLoaded : TitlePageViewAction()
    data object ReachedBottomOfPage : TitlePageViewAction()
    /**
     * isHidden is true once the list header is out of view.
     */
    data class IsListHeaderHidden(val isHidden: Boolean) : TitlePageViewAction()
    data class ItemClickAction(val item: PublicationPreviewBrowsableItem?) : TitlePageViewAction()
    data class DeleteClickAction(val item: RemovableItem) : TitlePageViewAction()
    data class DownloadClickAction(val item: PublicationPreviewBrowsableItem) : TitlePageViewAction()
    data object OpenMyContentClickAction : TitlePageViewAction()
    data object RetryClickAction : TitlePageViewAction()
    data object ReloadPageClickAction : TitlePageViewAction()
    /**
     * id names the item whose text changed, and isCollapsed is its new state.
     */
    data class CollapseTextAction(val id: Long, val isCollapsed: Boolean) : TitlePageViewAction()
    /**
     * token is whatever the clicked icon carries, such as a Favorite on the title page; itemId
     * names the item that owns the icon.
     */
    data class IconClickAction(val itemId: Long, val token: Any?) : TitlePageViewAction()
}
