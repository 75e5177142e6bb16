package se.synenia.media.reader.web.model

import kotlinx.serialization.Serializable

/**
 * Object containing data and reported through the JS bridge
 */
@Serializable
sealed interface JsBridgeOutData
