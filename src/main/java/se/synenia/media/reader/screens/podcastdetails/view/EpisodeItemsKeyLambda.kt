/*
 * Turns a per-item key function into one that looks keys up by list index.
 */
package se.synenia.media.reader.screens.podcastdetails.view

internal fun <T> EpisodeItemsKeyLambda(
    key: (article: T) -> Any,
    items: List<T>
): (index: Int) -> Any {
    return { index -> key(items[index]) }
}
