package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

/** The signed-in user as the server knows it. */
data class MeTO(
    @JsonProperty("logged_in") val loggedIn: Boolean = false,
    @JsonProperty("global_event_data") val globalEventData: Map<String, String> = emptyMap(),
    @JsonProperty("favorite_title_ids") val favoriteTitleIds: List<Int> = emptyList(),
)
