package se.synenia.media.reader.screens.archive.models

/** The request a result belongs to, and its total number of hits. */
data class RequestData(val id: Long, val totalEntries: Int)
