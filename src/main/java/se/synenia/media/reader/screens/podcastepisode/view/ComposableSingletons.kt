package se.synenia.media.reader.screens.podcastepisode.view

import androidx.compose.runtime.Composable
import org.joda.time.LocalDate
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeItem
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeState
import kotlin.time.Duration.Companion.minutes

// Sample content for previewing the tablet layout
internal val tabletContentPreview: @Composable () -> Unit = {
    val episode = PodcastEpisodeItem(
        "1",
        LocalDate(2022, 4, 16),
        19.minutes,
        "Episode 1",
        "Publication",
        "Description 1",
        false,
        false,
        "https://via.placeholder.com/150",
        "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3",
        false
    )
    val state = PodcastEpisodeState(episode = episode)
    TabletContent(state, {}, {})
}
