/*
 * Serializable title page settings read from snake_case JSON keys; when a key is absent, both
 * flags stay false and the error text color stays null.
 */
package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("PropertyName")
@Serializable
data class TitlePage(
    val enabled: Boolean = false,
    @SerialName("favorite_titles_enabled")
    val favoriteTitlesEnabled: Boolean = false,
    @SerialName("error_text_color")
    val errorTextColor: String? = null,
)
