package unnamed

/** An item ready to play (Playing) or one whose audio could not be had (Error). */
data class ResolvedAudio(val audio: AudioItem, val state: PlaybackState)
