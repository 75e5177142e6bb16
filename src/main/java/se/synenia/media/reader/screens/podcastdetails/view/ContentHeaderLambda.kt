/*
 * Wraps the podcast details header as a lazy-list item content function object, so it can be
 * supplied where Compose expects a LazyItemScope composable lambda.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsAction
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsState

internal class ContentHeaderLambda(
    private val state: PodcastDetailsState,
    private val onAction: (PodcastDetailsAction) -> Unit
): (LazyItemScope, Composer, Int) -> Unit {
    @Composable
    @Suppress("ComposableLambdaParameterNaming")
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skip recomposition when nothing changed and the composer allows skipping
        if ((changed and 0x51) == 16 && composer.skipping) {
            // skipToGroupEnd must run before returning so the composer keeps the header it emitted
            // last time in place of this group.
            composer.skipToGroupEnd()
            return
        }
        // When not skipped, draws Header at full width with the captured state and forwards its
        // actions unchanged to onAction.
        Header(
            Modifier.fillMaxWidth(),
            state,
            onAction = onAction,
        )
    }
}
