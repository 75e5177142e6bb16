/*
 * Holds the list of episode rows the podcast component shows; empty by default.
 */
package se.synenia.media.reader.widget.startpage

data class PodcastComponentState (
    val episodes: List<PodcastEpisodeItem> = listOf()
)
