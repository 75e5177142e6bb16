package se.synenia.media.reader.audio

import android.net.Uri
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Two podcast episodes of the backend stand-in, as the podcast screens hand them to the player. */
enum class Episode(val title: String, val url: String) {
    BRIDGE("Harbour bridge opens", "https://media.reader.example/audio/mb-0614.mp3"),
    BUDGET("Council budget", "https://media.reader.example/audio/mb-0613.mp3");

    /**
     * Queuing leaves the current playback alone; play starts this episode at once. Both use the
     * enum name as the item's id.
     */
    fun queue() = PlayerStateHolder.addExternalAudioToQueue(name, url, null, title, "Morning Briefing", 600)

    fun play() = PlayerStateHolder.playExternalAudio(name, url, null, title, "Morning Briefing", 600)

    /** True when the newest media player plays this episode. */
    fun isPlaying(host: AudioHost) = host.players.lastOrNull()?.let { shadowOf(it) }?.let {
        // The expected data source is built from the URL the same way, and only the STARTED state
        // counts as playing.
        it.dataSource == DataSource.toDataSource(host.app, Uri.parse(url)) && it.state == ShadowMediaPlayer.State.STARTED
    } ?: false
}
