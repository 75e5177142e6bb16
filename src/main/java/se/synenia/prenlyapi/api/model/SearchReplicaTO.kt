package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

/** The replica page a search hit is on. */
data class SearchReplicaTO(
    @JsonProperty("spread_id") val spreadId: Int = 0,
    @JsonProperty("page_number") val pageNumber: Int = 0,
)
