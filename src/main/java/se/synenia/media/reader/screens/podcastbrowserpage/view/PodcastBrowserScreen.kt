/*
 * Shows the podcast browser as a pull-to-refresh grid of channel rows and routes user input and
 * one-off events through a view model. PodcastBrowserScreen collects the view model's state for
 * rendering. It also collects the view model's side-effect flow and passes each event to
 * handleSideEffect, which opens the details activity, shows a snackbar or finishes the hosting
 * activity. Content and PodcastChannelItem hold no state of their own: every click, refresh, back
 * press and scroll-visibility change is sent as a PodcastBrowserAction to onAction, so the view
 * model decides what happens next.
 */
package se.synenia.media.reader.screens.podcastbrowserpage.view

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import se.synenia.media.reader.base.R
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserAction
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserSideEffect
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserState
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserViewModel
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastChannelItem
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsActivity
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsArgs
import se.synenia.media.reader.ui.theme.Dimensions
import se.synenia.media.reader.ui.theme.PrenlyTheme
import se.synenia.media.reader.ui.view.ConnectedScrollVisibility
import se.synenia.media.reader.ui.view.ItemBodyText
import se.synenia.media.reader.ui.view.ItemHeaderText
import se.synenia.media.reader.ui.view.PagerTopBar
import se.synenia.media.reader.ui.view.PodcastChannelImage
import se.synenia.media.reader.ui.view.PremiumBadge
import se.synenia.media.reader.ui.view.PullToRefresh
import se.synenia.media.reader.ui.view.SmallItemLabelText
import se.synenia.media.reader.ui.view.hideOnScroll
import se.synenia.media.reader.utils.SnackBarHelper

@Composable
fun PodcastBrowserScreen(
    viewModel: PodcastBrowserViewModel = koinViewModel<PodcastBrowserViewModel>(),
    showBackButton: Boolean = false,
) {
    // collectAsState recomposes the screen each time the view model's state flow emits a new
    // PodcastBrowserState.
    val state: PodcastBrowserState by viewModel.state.collectAsState()
    // This context is captured by the side-effect collector below. It must be an Activity for the
    // BackPressed effect to finish anything.
    val context = (LocalContext.current)
    // Keying on viewModel restarts the collector only when a different view model instance is
    // passed. The collection is cancelled when the screen leaves composition, so events are
    // handled only while it is shown.
    LaunchedEffect(viewModel) {
        launch {
            viewModel.container.sideEffectFlow.collect { sideEffect ->
                handleSideEffect(context, sideEffect)
            }
        }
    }
    // The method reference hands every UI action straight to the view model.
    Content(state, showBackButton, viewModel::onAction)
}

@Composable
private fun Content(
    state: PodcastBrowserState,
    showBackButton: Boolean,
    onAction: (PodcastBrowserAction) -> Unit,
) {
    PrenlyTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                PagerTopBar(
                    modifier = Modifier.fillMaxWidth(),
                    title = stringResource(id = R.string.tab_title_podcasts),
                    onBackPressed = { onAction(PodcastBrowserAction.BackPressed) }.takeIf { showBackButton },
                )
            },
        ) { padding ->
            PullToRefresh(
                modifier = Modifier.fillMaxSize(),
                refreshing = state.loading,
                onRefresh = { onAction(PodcastBrowserAction.Refresh) },
            ) {
                // With an adaptive 400dp minimum, a 900dp-wide grid fits floor(900/400) = 2
                // columns of 450dp each. Anything narrower than 800dp gets a single full-width
                // column.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 400.dp),
                    modifier =
                        Modifier
                            .padding(padding)
                            .fillMaxSize()
                            .hideOnScroll {
                                // Both visibility values become a ScreenScrolled action, and the
                                // hidden flag records which one occurred.
                                when (it) {
                                    ConnectedScrollVisibility.Hide -> onAction(PodcastBrowserAction.ScreenScrolled(hidden = true))
                                    ConnectedScrollVisibility.Show -> onAction(PodcastBrowserAction.ScreenScrolled(hidden = false))
                                }
                            },
                    contentPadding = PaddingValues(vertical = Dimensions.Padding.medium),
                ) {
                    // Each slug is the item key, so slugs must be unique within podcastChannels.
                    // Lazy grids reject duplicate keys, and the key keeps an item's composition
                    // tied to its channel across reorders.
                    items(state.podcastChannels, { it.slug }) { podcastChannel ->
                        PodcastChannelItem(
                            modifier = Modifier,
                            podcastChannel = podcastChannel,
                            onAction = onAction,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun PodcastChannelItem(
    modifier: Modifier = Modifier,
    podcastChannel: PodcastChannelItem,
    onAction: (PodcastBrowserAction) -> Unit,
) {
    // The caller's modifier is chained after clickable and padding with then. Its effects
    // therefore apply inside the padded, clickable area rather than around it.
    Row(
        modifier =
            Modifier
                .clickable { onAction(PodcastBrowserAction.ItemClicked(podcastChannel)) }
                .padding(
                    horizontal = Dimensions.List.horizontalPadding,
                    vertical = Dimensions.List.verticalPadding,
                ).then(modifier),
        horizontalArrangement = Arrangement.spacedBy(Dimensions.Spacing.large),
    ) {
        // requiredSize fixes the image at the channel image size even if the row's constraints are
        // smaller.
        PodcastChannelImage(
            modifier = Modifier.requiredSize(Dimensions.Podcast.channelImageSize),
            imageUrl = podcastChannel.imageUrl,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(Dimensions.Spacing.medium),
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // weight(1f) gives the text column all width left over after the image and
                // spacing.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Dimensions.Spacing.medium),
                ) {
                    // The premium badge appears above the title only for channels flagged with
                    // showPremiumLabel.
                    if (podcastChannel.showPremiumLabel) {
                        PremiumBadge()
                    }
                    ItemHeaderText(
                        text = podcastChannel.title,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The publication name is uppercased only for display; the item keeps its
                    // original casing.
                    SmallItemLabelText(
                        label = podcastChannel.publication.uppercase(),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The description sits below the title block and is cut to three lines with an
            // ellipsis.
            ItemBodyText(
                text = podcastChannel.description,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Handles one side effect at a time, on the collector's coroutine, using the context captured by
 * PodcastBrowserScreen.
 */
private fun handleSideEffect(
    context: Context,
    sideEffect: PodcastBrowserSideEffect,
) {
    when (sideEffect) {
        is PodcastBrowserSideEffect.OpenPodcast ->
            PodcastDetailsActivity.startPodcastDetailsActivity(
                context,
                sideEffect.podcast.run {
                    // Copies the channel's fields one by one into the arguments the details
                    // activity is started with.
                    PodcastDetailsArgs(
                        slug = slug,
                        title = title,
                        publication = publication,
                        description = description,
                        imageUrl = imageUrl,
                        showPremiumLabel = showPremiumLabel,
                    )
                },
            )

        is PodcastBrowserSideEffect.ShowError -> SnackBarHelper.showSnackBar(context.getString(sideEffect.textRes))

        // as? yields null when the context is not an Activity, and the back press is then ignored.
        PodcastBrowserSideEffect.BackPressed -> (context as? Activity)?.finish()
    }
}
