/*
 * Builds the podcast details episode list as a full-screen LazyColumn with a white-to-light-grey
 * gradient. The header is its first item and the episode rows follow. Scrolling is watched through
 * hideOnScroll, and each visibility change becomes a ScreenScrolled action sent through the same
 * onAction callback that the header and rows use.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsAction
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsState
import se.synenia.media.reader.ui.theme.Dimensions
import se.synenia.media.reader.ui.view.ConnectedScrollVisibility
import se.synenia.media.reader.ui.view.hideOnScroll

        /**
         * Runs inside the LazyColumn content builder. The header is added first, so it sits above
         * the episodes and scrolls with them as an ordinary item.
         */
        private fun buildEpisodeList(
            state: PodcastDetailsState,
            onAction: (PodcastDetailsAction) -> Unit,
            lazyScope: LazyListScope,
        ) {
            lazyScope.item {
                Header(
                    Modifier.fillMaxWidth(),
                    state,
                    onAction = onAction,
                )
            }
            lazyScope.episodeItems(
                state,
                onAction,
            )
        }

        /**
         * Maps the reported visibility to a flag: Hide sends ScreenScrolled(true) and Show sends
         * ScreenScrolled(false).
         */
        private fun onScrollVisibilityChanged(
            onAction: (PodcastDetailsAction) -> Unit,
            hideState: ConnectedScrollVisibility,
        ) {
            onAction(
                when(hideState) {
                    ConnectedScrollVisibility.Hide -> PodcastDetailsAction.ScreenScrolled(true)
                    ConnectedScrollVisibility.Show -> PodcastDetailsAction.ScreenScrolled(false)
                }
            )
        }

    @Composable
    internal fun ContentList(
        onAction: (PodcastDetailsAction) -> Unit,
        state: PodcastDetailsState,
        scrollPadding: PaddingValues,
    ) {
        // Modifier order matters here. The gradient comes before padding(scrollPadding), so it
        // also fills the padded area. hideOnScroll is applied after the padding. The vertical
        // contentPadding from Dimensions.MediaPlayer.supportScrollPadding adds space inside the
        // scrolling content itself.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFFFFFFF),
                            Color(0xFFEAEAEA),
                        )
                    )
                )
                .padding(scrollPadding)
                .hideOnScroll(onScreenScrolled = { hideState ->
                    onScrollVisibilityChanged(onAction, hideState)
                }),
            contentPadding = PaddingValues(
                horizontal = Dimensions.Padding.xlarge,
                vertical = Dimensions.MediaPlayer.supportScrollPadding,
            ),
            content = {
                buildEpisodeList(
                    state = state,
                    onAction = onAction,
                    lazyScope = this,
                )
            }
        )
    }
