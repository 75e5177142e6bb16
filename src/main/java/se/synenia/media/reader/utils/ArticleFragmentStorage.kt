package se.synenia.media.reader.utils

import se.synenia.media.reader.model.articlereader.DocumentFragment

/** Keeps the fragments built from articles, so a page finds the same fragments (and views) again. */
interface ArticleFragmentStorage {
    /**
     * Null when nothing is kept for the article, so the caller builds the fragments.
     */
    fun get(issueId: String?, articleId: Int): List<DocumentFragment>?

    fun put(issueId: String?, articleId: Int, fragments: List<DocumentFragment>)
}
