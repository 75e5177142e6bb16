/*
 * Response wrapper around a single issue; a missing key gives a default IssueTO.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class IssueMetaDataResponseTO(@JsonProperty("issue") val issue: IssueTO = IssueTO())
