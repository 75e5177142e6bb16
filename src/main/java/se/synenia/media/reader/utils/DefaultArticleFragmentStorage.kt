/*
 * Keeps parsed article fragments in memory, keyed by issue id and article id. The articles used
 * least recently are evicted once the fixed count is exceeded.
 */
package se.synenia.media.reader.utils

import android.util.LruCache
import se.synenia.media.reader.model.articlereader.DocumentFragment

/** Keeps the fragments of the articles used last. */
class DefaultArticleFragmentStorage : ArticleFragmentStorage {
    /**
     * LruCache counts entries here, so the limit is 32 articles however many fragments each holds.
     * A null issue id is a valid part of a key.
     */
    private val cache = LruCache<Pair<String?, Int>, List<DocumentFragment>>(MAX_ARTICLES)

    /**
     * Returns null for a pair that was never stored or has been evicted.
     */
    override fun get(issueId: String?, articleId: Int): List<DocumentFragment>? = cache.get(issueId to articleId)

    override fun put(issueId: String?, articleId: Int, fragments: List<DocumentFragment>) {
        cache.put(issueId to articleId, fragments)
    }

    private companion object {
        const val MAX_ARTICLES = 32
    }
}
