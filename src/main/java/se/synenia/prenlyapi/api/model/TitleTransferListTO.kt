package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

/** Favorite title ids of the signed-in account and of the account signed in before it. */
data class TitleTransferListTO(
    @JsonProperty("current_title_ids") val currentTitleIds: List<Int> = emptyList(),
    @JsonProperty("previous_title_ids") val previousTitleIds: List<Int> = emptyList(),
)
