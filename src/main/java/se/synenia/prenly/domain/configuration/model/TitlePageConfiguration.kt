/*
 * Title page settings: a favorite-titles flag and an optional error text color string.
 */
package se.synenia.prenly.domain.configuration.model

data class TitlePageConfiguration(
    val favoriteTitlesEnabled: Boolean,
    val errorTextColor: String?,
)
