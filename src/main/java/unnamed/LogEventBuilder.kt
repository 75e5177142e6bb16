package unnamed

import org.json.JSONObject

/** The properties of one collector event; a null value is left out. */
class LogEventBuilder(val properties: JSONObject = JSONObject()) {
    fun add(value: Any?, key: String) {
        // JSONObject.put with null would remove the key, so skipping keeps any earlier value.
        if (value != null) properties.put(key, value)
    }
}
