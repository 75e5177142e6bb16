package se.synenia.media.reader.utils.serialization

import kotlinx.serialization.json.Json
import se.synenia.prenly.domain.serialization.defaultJson

/** The app's shared Json configuration (the domain's). */
fun Json.Default.getDefaultJson(): Json = Json.defaultJson
