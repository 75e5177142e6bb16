package se.synenia.storage.model.appconfig

import kotlinx.serialization.Serializable

/**
 * Decoding without an "enabled" key leaves the title page disabled.
 */
@Suppress("PropertyName")
@Serializable
data class TitlePage(
    val enabled: Boolean = false,
)
