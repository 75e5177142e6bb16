package se.synenia.prenly.domain.model

/** Favorite title ids after a transfer. */
data class TransferredFavorites(
    val titleIds: List<Int>,
)
