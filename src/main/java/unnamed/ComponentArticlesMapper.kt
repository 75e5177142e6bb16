/*
 * Maps a start-page article data response to ArticlesComponentData, with one start-page article
 * per returned article in order. INSTANCE is a shared instance, since the mapper keeps no state.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.startpage.StartPageArticleDataTO
import se.synenia.prenly.domain.model.startpage.ArticlesComponentData

/** The articles of a start-page articles component. */
class ComponentArticlesMapper : Function<StartPageArticleDataTO, ArticlesComponentData> {
    override fun apply(response: StartPageArticleDataTO): ArticlesComponentData = ArticlesComponentData(response.articles.map { it.toStartPageArticle() })

    companion object {
        @JvmField
        val INSTANCE = ComponentArticlesMapper()
    }
}
