package se.synenia.media.reader.screens.podcastbrowserpage

/** One podcast channel in the browser grid; publication is the podcast's author. */
data class PodcastChannelItem(
    val slug: String,
    val title: String,
    val publication: String,
    val description: String,
    val imageUrl: String,
    val showPremiumLabel: Boolean,
)
