package se.synenia.media.reader.audio

import se.synenia.prenly.domain.model.Issue

/**
 * Returns an empty string, never null, when the article has no section.
 */
internal fun Issue.firstSectionOrNull(articleId: Int): String {
    return getSectionsByArticleId(articleId)?.firstOrNull()?.name ?: ""
}
