package se.synenia.media.reader.screens.podcastdetails.view

// Default content type of the episode list items: none
internal val EpisodeItemsTypeLambda = { _: Any? -> null }
