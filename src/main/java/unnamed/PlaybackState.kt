package unnamed

/** What the player is doing; active states keep the player shown and allow seeking and stopping. */
enum class PlaybackState(val active: Boolean) {
    Stopped(false),
    Playing(true),
    Paused(true),
    Loading(true),
    /**
     * Not active, so the player is neither kept shown nor seekable.
     */
    Error(false),
    Closed(false),
}
