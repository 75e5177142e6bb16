/*
 * Lays out the tablet podcast-details screen as two equal-width halves over a white-to-light-grey
 * gradient and a background image anchored to the bottom. The left half scrolls the header with
 * its own scroll state, and the right half is a lazy list filled by episodeItems. Scrolling the
 * list reports hide and show changes through onScrollVisibilityChanged as ScreenScrolled actions,
 * leaving the caller to decide what to do with them.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import se.synenia.media.reader.R
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsAction
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsState
import se.synenia.media.reader.ui.theme.Dimensions
import se.synenia.media.reader.ui.view.ConnectedScrollVisibility
import se.synenia.media.reader.ui.view.hideOnScroll

@Composable
internal fun TabletContentBody(
    onAction: (PodcastDetailsAction) -> Unit,
    state: PodcastDetailsState,
    paddingValues: PaddingValues
) {
    // Padding is applied after the background, so the gradient fills the whole box, including the
    // area under paddingValues, while the children stay inside the padding.
    Box(
        modifier = Modifier
            .background(brush = Brush.verticalGradient(listOf(
                Color(0xFFFFFFFF),
                Color(0xFFEAEAEA)
            )))
            .fillMaxSize()
            .padding(paddingValues)) {
        // The image is drawn first, so it sits behind the row. FillWidth scales it to the box
        // width, and BottomCenter pins it to the bottom edge.
        Image(painterResource(R.drawable.podcast_background), contentDescription = null, Modifier.fillMaxWidth().align(Alignment.BottomCenter), contentScale = ContentScale.FillWidth)
        // Header on one side, episode list on the other
        Row(Modifier.fillMaxSize()) {
            // Remembered here, so the header column keeps its scroll position across
            // recompositions.
            val scrollState = rememberScrollState()
            // This column and the list below both take weight 1f, which splits the row's width in
            // half.
            Column(
                Modifier
                    .fillMaxHeight()
                    .weight(1f)
                    .verticalScroll(scrollState)
                    .padding(vertical = Dimensions.Padding.xlarge)) {
                // The header's image is 300 dp here; the phone layout keeps the default.
                Header(Modifier.fillMaxWidth(), state, 300.dp, onAction)
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f)
                    .hideOnScroll { hideState -> onScrollVisibilityChanged(onAction, hideState) },
                contentPadding = PaddingValues(
                    horizontal = Dimensions.Padding.large,
                    vertical = Dimensions.MediaPlayer.supportScrollPadding
                )
            ) {
                episodeItems(state, onAction)
            }
        }
    }
}

/**
 * Maps Hide to ScreenScrolled(true) and Show to ScreenScrolled(false), so true means the list
 * reported the hide direction.
 */
private fun onScrollVisibilityChanged(
    onAction: (PodcastDetailsAction) -> Unit,
    hideState: ConnectedScrollVisibility
) {
    when (hideState) {
        ConnectedScrollVisibility.Hide -> onAction(PodcastDetailsAction.ScreenScrolled(true))
        ConnectedScrollVisibility.Show -> onAction(PodcastDetailsAction.ScreenScrolled(false))
    }
}
