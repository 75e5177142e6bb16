/*
 * Shows a podcast's details in Compose, with its channel image, a play/pause button for the latest
 * episode, a title, a description and a paged episode list. PodcastDetailsScreen gets a
 * PodcastDetailsViewModel from Koin, collects its state, and picks the wide-screen or phone
 * layout. Both layouts put TabletContentTopBar in a Scaffold and differ only in their body
 * composable. User input flows up as PodcastDetailsAction through a single onAction callback.
 * One-off events come back on the view model's sideEffect flow and handleSideEffect turns them
 * into a snackbar, a login, or a new episode activity.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf
import se.synenia.media.reader.base.R
import se.synenia.media.reader.dialog.AuthorizationHostActivity
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsAction
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsArgs
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsSideEffect
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsState
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsViewModel
import se.synenia.media.reader.widget.startpage.PodcastEpisodeItem
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeActivity
import se.synenia.media.reader.ui.preview.DevicesPreview
import se.synenia.media.reader.ui.theme.Dimensions
import se.synenia.media.reader.ui.theme.PrenlyTheme
import se.synenia.media.reader.ui.util.isWideScreen
import se.synenia.media.reader.ui.view.LabelText
import se.synenia.media.reader.ui.view.PlayTextButton
import se.synenia.media.reader.ui.view.PodcastChannelImage
import se.synenia.media.reader.ui.view.PremiumBadge
import se.synenia.media.reader.ui.view.SmallBodyText
import se.synenia.media.reader.ui.view.TitleText
import se.synenia.media.reader.utils.SnackBarHelper

/**
 * Renders the phone layout with a fixed sample state and no-op callbacks, so the preview needs no
 * view model or Koin.
 */
@DevicesPreview
@Composable
private fun ContentPreview() {
    PrenlyTheme {
        Content(
            state = PodcastDetailsState(
                publication = "Example Weekly",
                title = "The Wonderful Things We Don't Talk About",
                imageUrl = "",
                description = "Welcome to a new podcast. We will talk about things like games, movies, books and comics.",
                episodes = emptyList(),
            ),
            onBackPressed = {},
            onAction = {},
        )
    }
}

/**
 * Phone layout. The Scaffold hands its inner padding to ContentList so the list can keep clear of
 * the top bar.
 */
@Composable
internal fun Content(
    state: PodcastDetailsState, onBackPressed: () -> Unit,
    onAction: (PodcastDetailsAction) -> Unit
) {
    PrenlyTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = { TabletContentTopBar(state, onBackPressed) },
        ) { padding ->
            ContentList(onAction, state, padding)
        }
    }
}

/**
 * Wide-screen layout with the same top bar as Content; only the body composable differs.
 */
@Composable
private fun TabletContent(
    state: PodcastDetailsState, onBackPressed: () -> Unit,
    onAction: (PodcastDetailsAction) -> Unit
) {
    PrenlyTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = { TabletContentTopBar(state, onBackPressed) },
        ) { padding ->
            TabletContentBody(onAction, state, padding)
        }
    }
}

/**
 * The view model defaults to Koin's instance, built with the podcast args as its factory
 * parameter; callers can pass their own model instead.
 */
@Composable
fun PodcastDetailsScreen(
    podcast: PodcastDetailsArgs,
    onBackPressed: () -> Unit,
    viewModel: PodcastDetailsViewModel = koinViewModel<PodcastDetailsViewModel> {
        parametersOf(
            podcast
        )
    },
) {
    // Each new state emitted by the view model recomposes the screen.
    val state: PodcastDetailsState by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Keyed on the view model, so side-effect collection starts once per model instance and is
    // cancelled when the screen leaves composition.
    LaunchedEffect(viewModel) {
        launch {
            viewModel.sideEffect.collect { handleSideEffect(context, it) }
        }
    }

    // Evaluated on every recomposition, so the layout follows configuration changes.
    if (isWideScreen()) {
        TabletContent(state, onBackPressed, viewModel::onAction)
    } else {
        Content(state, onBackPressed, viewModel::onAction)
    }
}

/**
 * Top part of the screen. imageSize bounds the channel image, and the horizontal padding inside
 * that size makes the visible artwork narrower than imageSize.
 */
@Composable
internal fun Header(
    modifier: Modifier = Modifier,
    state: PodcastDetailsState,
    imageSize: Dp = 400.dp,
    onAction: (PodcastDetailsAction) -> Unit,
) {
    Column(modifier) {
        PodcastChannelImage(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(imageSize)
                .padding(horizontal = Dimensions.PodcastDetailsScreen.chanelImagePadding),
            cornerRadius = 12,
            imageUrl = state.imageUrl,
        )
        Spacer(Modifier.height(Dimensions.Spacing.large))
        PlayTextButton(
            Modifier.align(Alignment.CenterHorizontally),
            stringResource(R.string.latest_episode),
            state.isLatestEpisodePlaying,
        ) {
            // The action sent depends on the current flag: while the latest episode plays, a tap
            // sends PauseLatestEpisode, otherwise PlayLatestEpisode.
            onAction(
                when (state.isLatestEpisodePlaying) {
                    true -> PodcastDetailsAction.PauseLatestEpisode
                    false -> PodcastDetailsAction.PlayLatestEpisode
                }
            )
        }
        Spacer(Modifier.height(Dimensions.Spacing.large))
        // The Box layers the text column over the background drawable, which is cropped to fill
        // the full width.
        Box(Modifier.fillMaxWidth()) {
            Image(
                painter = painterResource(se.synenia.media.reader.R.drawable.podcast_background),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Crop,
            )
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimensions.PodcastDetailsScreen.contentPadding)
            ) {
                // When the badge is shown, a medium spacer separates it from the title.
                if (state.showPremiumLabel) {
                    PremiumBadge()
                    Spacer(Modifier.height(Dimensions.Spacing.medium))
                }
                TitleText(state.title)
                // Shown in upper case, e.g. "Example Weekly" becomes "EXAMPLE WEEKLY".
                LabelText(state.publication.uppercase())
                Spacer(Modifier.height(Dimensions.Spacing.large))
                SmallBodyText(state.description)
                Spacer(Modifier.height(Dimensions.Spacing.xlarge))
            }
        }
    }
}

/** A card whose top end corner is rounded when it starts the episode list. */
@Composable
private fun EpisodeCard(
    modifier: Modifier = Modifier,
    isFirst: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val noRadius = 0.dp
    // Only the first card gets a rounded corner (50.dp). All other corners stay square, so stacked
    // cards form one block under the header.
    val topEndRadius = when (isFirst) {
        true -> 50.dp
        false -> noRadius
    }
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(
            topStart = noRadius,
            topEnd = topEndRadius,
            bottomEnd = noRadius,
            bottomStart = noRadius,
        ),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = content,
    )
}

/**
 * Opens the episode list and is always drawn as the first card, so it carries the rounded top end
 * corner.
 */
@Composable
internal fun PodcastEpisodesHeader(modifier: Modifier = Modifier) {
    EpisodeCard(modifier, isFirst = true) {
        TitleText(
            stringResource(R.string.episodes),
            Modifier.padding(Dimensions.PodcastDetailsScreen.contentPadding)
        )
    }
}

/**
 * One episode inside a square card. The composition's context and the isLast flag are passed on to
 * PodcastEpisodeRow.
 */
@Composable
private fun PodcastEpisode(
    modifier: Modifier = Modifier,
    episode: PodcastEpisodeItem,
    isLast: Boolean = false,
    onAction: (PodcastDetailsAction) -> Unit,
) {
    val context = LocalContext.current
    EpisodeCard(modifier) {
        PodcastEpisodeRow(
            episode = episode,
            context = context,
            isLastItem = isLast,
            onAction = onAction,
        )
    }
}

/**
 * Adds the episode section to a LazyColumn in this order: the header card, one card per episode,
 * then an optional load-more row.
 */
internal fun LazyListScope.episodeItems(
    state: PodcastDetailsState,
    onAction: (PodcastDetailsAction) -> Unit
) {
    item {
        PodcastEpisodesHeader()
    }
    // No keys are given, so items are tracked by position. isLast compares each item with == to
    // the list's last element, so any item equal to it is also marked last.
    items(state.episodes) { item ->
        PodcastEpisode(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.PodcastDetailsScreen.contentPadding),
            episode = item,
            isLast = state.episodes.lastOrNull() == item,
            onAction = onAction,
        )
    }
    // The load-more row exists only while more episodes are available. AnimatedContent swaps the
    // button for a spinner while loadingEpisodes is true, so no second LoadMoreEpisodes can be
    // sent until loading ends.
    if (state.hasMoreEpisodes) {
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Dimensions.Padding.small),
                contentAlignment = Alignment.Center,
            ) {
                AnimatedContent(
                    targetState = state.loadingEpisodes,
                    label = "load_podcast_episodes",
                ) { loading ->
                    if (loading) {
                        CircularProgressIndicator()
                    } else {
                        TextButton(onClick = { onAction(PodcastDetailsAction.LoadMoreEpisodes) }) {
                            Text(stringResource(R.string.load_more))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns each side effect into an Android action using the composition's context, which is captured
 * when collection starts.
 */
internal fun handleSideEffect(context: Context, sideEffect: PodcastDetailsSideEffect) {
    when (sideEffect) {
        is PodcastDetailsSideEffect.ShowError -> {
            // The error's string resource is resolved through the context before it is shown as a
            // snackbar.
            SnackBarHelper.showSnackBar(context.getString(sideEffect.textRes))
        }

        PodcastDetailsSideEffect.Authenticate -> {
            // Login starts only when the context is an AuthorizationHostActivity; from any other
            // context the Authenticate effect does nothing.
            if (context is AuthorizationHostActivity) AuthorityFactory.getAuthority().login()
        }

        is PodcastDetailsSideEffect.OpenEpisodeScreen -> {
            // Passes the podcast's id, title and cover URL together with the episode id and
            // episode object, so the episode screen has both the channel and the episode data.
            PodcastEpisodeActivity.startPodcastEpisodeActivity(
                context = context,
                podcastId = sideEffect.podcastId,
                podcastName = sideEffect.podcastTitle,
                podcastCoverUrl = sideEffect.podcastCoverImageUrl,
                podcastEpisodeId = sideEffect.episodeId,
                episode = sideEffect.episode,
            )
        }
    }
}
