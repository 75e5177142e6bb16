/*
 * The section a search hit is in; name may be null.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class SearchSectionTO(@JsonProperty("name") val name: String? = null)
