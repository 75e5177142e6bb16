package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

/** The issue a search hit is in; publicationDate is an ISO date. */
data class SearchIssueTO(
    @JsonProperty("id") val id: String? = null,
    @JsonProperty("title_id") val titleId: Int = 0,
    @JsonProperty("publication_date") val publicationDate: String? = null,
)
