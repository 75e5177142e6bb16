package se.synenia.prenlyapi.api.model.appconfig

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonNode

/** The app configuration as the server sends it; the app stores it as this JSON. */
data class AppConfigurationTO @JsonCreator constructor(@JsonValue val json: JsonNode)
