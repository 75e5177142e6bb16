/*
 * Shows a progress spinner while episodes load, and otherwise a load-more button that sends the
 * LoadMoreEpisodes action, animating between the two.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import se.synenia.media.reader.R
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsAction

@Composable
internal fun LoadMoreAnimatedContent(isLoading: Boolean, onAction: (PodcastDetailsAction) -> Unit) {
    // AnimatedContent is keyed on isLoading, so each flip of the flag animates the swap between
    // spinner and button.
    AnimatedContent(isLoading) {
        if (it) CircularProgressIndicator()
        else Button(onClick = { onAction(PodcastDetailsAction.LoadMoreEpisodes) }) {
            Text(text = stringResource(id = R.string.load_more))
        }
    }
}
