/*
 * Models the two kinds of rows in an article list as a sealed hierarchy, so a `when` over
 * ArticleListItem must cover the article and summary cases.
 */
package se.synenia.media.reader.activity

sealed class ArticleListItem {
    data class ArticleListItemArticle(
            val id: Int,
            val label: String,
            val sectionAndPage: String,
            val isSelected: Boolean,
            val onClickListener: OnItemClickedListener?
    ) : ArticleListItem() {
        interface OnItemClickedListener {
            fun onItemClicked(itemId: Int, position: Int)
        }
    }

    data class ArticleListItemSummary(val label: String) : ArticleListItem()
}
