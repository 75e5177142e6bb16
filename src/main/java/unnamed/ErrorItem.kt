package unnamed

/** The audio of item could not be fetched. */
class ErrorItem(val item: AudioItem) : Exception("No audio for ${item.id}")
