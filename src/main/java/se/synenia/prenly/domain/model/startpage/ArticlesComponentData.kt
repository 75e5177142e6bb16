/*
 * The articles loaded for one start-page articles component, ready to show.
 */
package se.synenia.prenly.domain.model.startpage

data class ArticlesComponentData(
    val articles: List<StartPageArticle>
)
