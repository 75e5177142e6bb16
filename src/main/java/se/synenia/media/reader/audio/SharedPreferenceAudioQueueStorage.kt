/*
 * Saves the queue and the recently played list as JSON strings, and the current index and the
 * closed flag as plain values, all in one private preferences file. The properties decode on every
 * access, and writes use apply.
 */
package se.synenia.media.reader.audio

import android.content.Context
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import se.synenia.prenly.domain.serialization.defaultJson
import unnamed.AudioQueue
import unnamed.AudioQueueStorage
import unnamed.SavedRecentItem

/** Keeps the audio queue in shared preferences as JSON; what cannot be read back counts as absent. */
class SharedPreferenceAudioQueueStorage(context: Context) : AudioQueueStorage {
    private val prefs = context.getSharedPreferences("audio_queue", Context.MODE_PRIVATE)
    private val recentSerializer = ListSerializer(SavedRecentItem.serializer())

    override val audioQueue: AudioQueue? get() = read(KEY_QUEUE, AudioQueue.serializer())
    /**
     * Missing or unreadable data gives an empty list.
     */
    override val recentlyPlayedAudioList: List<SavedRecentItem> get() = read(KEY_RECENT, recentSerializer) ?: emptyList()
    override val wasPlayerClosed: Boolean get() = prefs.getBoolean(KEY_CLOSED, false)
    /**
     * Returns -1 when no index has been stored.
     */
    override val currentlyPlayingIndex: Int get() = prefs.getInt(KEY_INDEX, -1)

    override fun saveAudioQueue(queue: AudioQueue) = write(KEY_QUEUE, Json.defaultJson.encodeToString(AudioQueue.serializer(), queue))

    override fun saveRecentlyPlayedAudioList(list: List<SavedRecentItem>) = write(KEY_RECENT, Json.defaultJson.encodeToString(recentSerializer, list))

    override fun storeCurrentlyPlayingIndex(index: Int) = prefs.edit().putInt(KEY_INDEX, index).apply()

    override fun saveWasPlayerClosed(closed: Boolean) = prefs.edit().putBoolean(KEY_CLOSED, closed).apply()

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so a read straight
     * after a save sees the new value.
     */
    private fun write(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /**
     * Decoding errors are caught and become null, so a value that no longer decodes reads as
     * absent instead of throwing. It stays stored until it is overwritten.
     */
    private fun <T> read(key: String, serializer: KSerializer<T>): T? =
        prefs.getString(key, null)?.let { runCatching { Json.defaultJson.decodeFromString(serializer, it) }.getOrNull() }

    private companion object {
        const val KEY_QUEUE = "queue"
        const val KEY_RECENT = "recently_played"
        const val KEY_CLOSED = "player_closed"
        const val KEY_INDEX = "current_index"
    }
}
