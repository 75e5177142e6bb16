package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

/** The episodes a start-page podcast component lists, each with its podcast. */
data class PodcastStartPageEpisodeResultTO(@JsonProperty("episodes") val episodes: List<Entry> = emptyList()) {
    /**
     * One listed episode with the podcast it belongs to; either field decodes to defaults when
     * absent.
     */
    data class Entry(
        @JsonProperty("podcast") val podcast: PodcastTO = PodcastTO(),
        @JsonProperty("episode") val episode: PodcastEpisodeTO = PodcastEpisodeTO(),
    )
}
