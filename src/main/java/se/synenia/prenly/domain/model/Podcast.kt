/*
 * A listed podcast: its texts, an optional cover URL and a premium flag.
 */
package se.synenia.prenly.domain.model

data class Podcast(
    val slug: String,
    val title: String,
    val description: String,
    val author: String,
    val coverImageUrl: String?,
    val showPremiumLabel: Boolean = false
)
