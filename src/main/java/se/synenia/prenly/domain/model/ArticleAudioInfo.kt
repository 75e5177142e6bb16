package se.synenia.prenly.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Marks an article as having audio; duration is in whole seconds.
 */
@Serializable
data class ArticleAudioInfo(@SerialName("duration") val duration: Int = 0)
