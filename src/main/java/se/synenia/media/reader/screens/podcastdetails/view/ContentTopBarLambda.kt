/*
 * Wraps PagerTopBar as a plain composable function object that shows the podcast title from the
 * captured state and passes onBackPressed to it.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsState
import se.synenia.media.reader.ui.view.PagerTopBar

internal class ContentTopBarLambda(
    private val state: PodcastDetailsState,
    private val onBackPressed: () -> Unit
): (Composer, Int) -> Unit {
    @Composable
    @Suppress("ComposableLambdaParameterNaming")
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Skip recomposition when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            // Skipping keeps the previously drawn bar for this group; the early return stops
            // PagerTopBar from being emitted a second time.
            composer.skipToGroupEnd()
            return
        }
        // Only state.title is read from the state.
        PagerTopBar(
            Modifier.fillMaxWidth(),
            state.title,
            onBackPressed,
        )
    }
}
