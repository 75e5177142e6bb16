/*
 * Title ids under title_ids; a missing key gives an empty list.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class TransferredFavoritesTO(@JsonProperty("title_ids") val titleIds: List<Int> = emptyList())
