package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

/** A page of issues; totalCount counts every match, not only this page. */
data class IssueListTO(
    @JsonProperty("total_count") val totalCount: Int = 0,
    @JsonProperty("issues") val issues: List<IssueTO> = emptyList(),
)
