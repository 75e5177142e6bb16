package se.synenia.prenly.domain.model

/**
 * An episode listed by a start-page podcast component, with the podcast it belongs to.
 */
data class PodcastStartPageEpisode(
    val podcast: Podcast,
    val episode: PodcastEpisode
)
