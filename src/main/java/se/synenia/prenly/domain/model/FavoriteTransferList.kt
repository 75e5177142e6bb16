package se.synenia.prenly.domain.model

/** Favorite title ids on the current account and on the one before it. */
data class FavoriteTransferList(
    val currentTitleIds: List<Int>,
    val previousTitleIds: List<Int>,
)
