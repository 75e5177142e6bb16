package unnamed

import com.fasterxml.jackson.databind.JsonNode
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import se.synenia.prenly.domain.serialization.defaultJson

/** The answer to one JSON-RPC call: its result, or the error instead. */
class JsonRpcResponse(val result: JsonNode?, val error: ApiError?) {
    /**
     * With no result the text is "null", and decoding it into a non-null type throws.
     */
    fun <T> decode(deserializer: DeserializationStrategy<T>): T =
        Json.defaultJson.decodeFromString(deserializer, result.toString())

    /** The result as text; null when there is none. */
    fun text(): String? = result?.takeUnless { it.isNull }?.asText()
}
