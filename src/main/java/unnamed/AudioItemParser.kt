package unnamed

import android.os.Bundle
import kotlinx.serialization.json.Json
import se.synenia.media.audio.service.AudioService
import se.synenia.prenly.domain.serialization.defaultJson

/** Reads the item that AudioItem.toMetadata and toMediaDescription put in their bundle. */
object AudioItemParser {
    /**
     * A null bundle, a missing key or JSON that does not decode all give null instead of throwing.
     */
    fun parse(bundle: Bundle?): AudioItem? = bundle?.getString(AudioService.AUDIO_ITEM_JSON)?.let {
        runCatching { Json.defaultJson.decodeFromString(AudioItem.serializer(), it) }.getOrNull()
    }
}
