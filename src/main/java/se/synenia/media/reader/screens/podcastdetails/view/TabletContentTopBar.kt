/*
 * Renders the tablet top bar as a full-width PagerTopBar that shows the title from the state and
 * forwards back presses to onBackPressed.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsState
import se.synenia.media.reader.ui.view.PagerTopBar

@Composable
internal fun TabletContentTopBar(state: PodcastDetailsState, onBackPressed: () -> Unit) {
    PagerTopBar(
        Modifier.fillMaxWidth(),
        state.title,
        onBackPressed
    )
}
