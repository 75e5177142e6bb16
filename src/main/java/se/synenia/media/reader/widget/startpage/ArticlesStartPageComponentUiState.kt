package se.synenia.media.reader.widget.startpage

/**
 * Either the component's articles or Error; while isQueuing is true, the "listen to all" run is
 * still opening issues.
 */
sealed class ArticlesStartPageComponentUiState {
    /** The articles by id; isQueuing while "listen to all" opens their issues. */
    data class Success(
        val articleItemData: Map<Long, ArticlesStartPageComponentAdapter.ArticleItemData>,
        val isQueuing: Boolean,
    ) : ArticlesStartPageComponentUiState()

    data object Error : ArticlesStartPageComponentUiState()
}
