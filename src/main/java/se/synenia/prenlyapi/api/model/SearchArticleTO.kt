/*
 * The article of a search hit; a missing id reads as 0.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class SearchArticleTO(@JsonProperty("id") val id: Int = 0)
