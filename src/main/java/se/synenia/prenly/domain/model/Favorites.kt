package se.synenia.prenly.domain.model

/** The user's favorite title ids. */
data class Favorites(
    val titleIds: List<Int>,
)
