package unnamed

/** Where AudioQueuePlayer keeps its queue, its recently played items and their state across restarts. */
interface AudioQueueStorage {
    val audioQueue: AudioQueue?
    val recentlyPlayedAudioList: List<SavedRecentItem>
    val wasPlayerClosed: Boolean
    /**
     * Index of the playing item, as last saved by storeCurrentlyPlayingIndex.
     */
    val currentlyPlayingIndex: Int

    fun saveAudioQueue(queue: AudioQueue)
    fun saveRecentlyPlayedAudioList(list: List<SavedRecentItem>)
    fun storeCurrentlyPlayingIndex(index: Int)
    fun saveWasPlayerClosed(closed: Boolean)
}
