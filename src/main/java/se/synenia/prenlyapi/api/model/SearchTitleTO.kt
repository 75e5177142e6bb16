/*
 * The title of a search hit: id (0 if missing) and an optional name.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class SearchTitleTO(
    @JsonProperty("id") val id: Int = 0,
    @JsonProperty("name") val name: String? = null,
)
