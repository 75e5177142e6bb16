package se.synenia.prenly.domain.model

/**
 * The audio file of an article; duration is in seconds.
 */
data class ArticleAudio(val url: String, val hash: String?, val duration: Double)

/**
 * The fraction of a millisecond is dropped: 12.3456 s gives 12345 ms.
 */
fun ArticleAudio.durationMillis(): Long = (duration * 1000).toLong()
