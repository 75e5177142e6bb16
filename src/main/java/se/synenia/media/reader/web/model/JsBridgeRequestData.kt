package se.synenia.media.reader.web.model

import kotlinx.serialization.Serializable

/**
 * Object containing data received through the JS bridge
 */
@Serializable
sealed interface JsBridgeRequestData
