/*
 * Renders a podcast episode detail screen in Compose. It uses a two-column layout on wide screens
 * and a single scrolling column otherwise. The entry composable gets a view model, collects its
 * state and passes the bound onAction down, so every tap or scroll change goes back as a
 * PodcastEpisodeAction. Side effects from the view model's container are collected in a
 * LaunchedEffect and passed to handleSideEffect, which either starts login or shows a snackbar.
 * Both layouts share EpisodeImage and EpisodeInfo, and EpisodeInfo draws nothing until the state
 * holds an episode.
 */
package se.synenia.media.reader.screens.podcastepisode.view

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf
import se.synenia.media.reader.R
import se.synenia.media.reader.base.generic.extension.formatAudioDuration
import se.synenia.media.reader.dialog.AuthorizationHostActivity
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeAction
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeSideEffect
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeState
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeViewModel
import se.synenia.media.reader.ui.preview.DevicesPreview
import se.synenia.media.reader.ui.theme.Dimensions
import se.synenia.media.reader.ui.theme.PrenlyTheme
import se.synenia.media.reader.ui.util.isWideScreen
import se.synenia.media.reader.ui.view.AddToPlaylistIconButton
import se.synenia.media.reader.ui.view.BodyText
import se.synenia.media.reader.ui.view.ConnectedScrollVisibility
import se.synenia.media.reader.ui.view.PagerTopBar
import se.synenia.media.reader.ui.view.PlayPauseIconButton
import se.synenia.media.reader.ui.view.PremiumBadge
import se.synenia.media.reader.ui.view.SmallLabelText
import se.synenia.media.reader.ui.view.TitleText
import se.synenia.media.reader.ui.view.hideOnScroll
import se.synenia.media.reader.utils.SnackBarHelper
import se.synenia.media.reader.utils.formatDate
import se.synenia.prenly.domain.model.PodcastEpisode

@Composable
fun PodcastEpisodeScreen(
    podcastId: String,
    episodeId: String,
    episode: PodcastEpisode?,
    onBackPressed: () -> Unit,
    viewModel: PodcastEpisodeViewModel = koinViewModel {
        // Koin hands these values to the view model definition by position, so the order
        // podcastId, episodeId, episode must match how that definition reads them.
        parametersOf(podcastId, episodeId, episode)
    },
) {
    // collectAsState subscribes to the view model's state flow and recomposes this screen on each
    // new emission.
    val state: PodcastEpisodeState by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Keyed on viewModel, so the collector starts once and restarts only if a different view model
    // instance is passed in. The context is captured when it starts but is not a key, so a new
    // context alone does not restart collection. Leaving composition cancels the effect and stops
    // collection.
    LaunchedEffect(viewModel) {
        launch {
            viewModel.container.sideEffectFlow.collect { sideEffect ->
                handleSideEffect(context, sideEffect)
            }
        }
    }

    // The layout is picked on every recomposition, so a change in screen width switches between
    // the two layouts while keeping the same state and view model.
    if (isWideScreen()) {
        TabletContent(state, onBackPressed, viewModel::onAction)
    } else {
        Content(state, onBackPressed, viewModel::onAction)
    }
}

@Composable
internal fun TabletContent(
    state: PodcastEpisodeState,
    onBackPressed: () -> Unit,
    onAction: (PodcastEpisodeAction) -> Unit,
) {
    // Both layouts wrap themselves in PrenlyTheme and a Scaffold whose top bar title is the
    // episode title, or empty while no episode is loaded yet.
    PrenlyTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                PagerTopBar(
                    modifier = Modifier.fillMaxWidth(),
                    title = state.episode?.title ?: "",
                    onBackPressed = onBackPressed,
                )
            },
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .background(
                        Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFEAEAEA))),
                    )
                    .fillMaxSize()
                    .padding(paddingValues),
            ) {
                // Drawn before the Row, so the artwork sits behind the content, pinned to the
                // bottom and stretched to full width with FillBounds, which does not keep its
                // aspect ratio.
                Image(
                    painter = painterResource(id = R.drawable.podcast_background),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter),
                    contentScale = ContentScale.FillBounds,
                )
                // The left column is fixed at 300dp for the image and the right column takes all
                // remaining width through weight(1f). Only the right column scrolls, so the image
                // stays in place.
                Row(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .padding(Dimensions.PodcastDetailsScreen.contentPadding)
                            .width(300.dp),
                    ) {
                        EpisodeImage(
                            modifier = Modifier,
                            imageUrl = state.episode?.imageUrl ?: "",
                        )
                    }
                    // hideOnScroll turns scroll visibility changes into actions before
                    // verticalScroll makes this column scrollable, so the view model learns
                    // whether scrolling is hiding or showing chrome.
                    Column(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f)
                            .hideOnScroll { hideState ->
                                onAction(
                                    when (hideState) {
                                        // Hide maps to ScreenScrolled(true) and Show maps to
                                        // ScreenScrolled(false). The phone layout uses the same
                                        // mapping.
                                        ConnectedScrollVisibility.Hide -> PodcastEpisodeAction.ScreenScrolled(true)
                                        ConnectedScrollVisibility.Show -> PodcastEpisodeAction.ScreenScrolled(false)
                                    },
                                )
                            }
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = Dimensions.PodcastDetailsScreen.contentPadding),
                    ) {
                        // The plain EpisodeInfo is used here because the surrounding Box already
                        // draws the background artwork.
                        EpisodeInfo(
                            modifier = Modifier.fillMaxWidth(),
                            state = state,
                            onAction = onAction,
                        )
                        //Leave some space for miniplayer.
                        Spacer(modifier = Modifier.height(Dimensions.MediaPlayer.supportScrollPadding))
                    }
                }
            }
        }
    }
}

/**
 * Phone layout: one column holds both the image and the info and scrolls as a whole, with the same
 * hideOnScroll reporting as the tablet layout.
 */
@Composable
private fun Content(
    state: PodcastEpisodeState,
    onBackPressed: () -> Unit,
    onAction: (PodcastEpisodeAction) -> Unit,
) {
    PrenlyTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                PagerTopBar(
                    modifier = Modifier.fillMaxWidth(),
                    title = state.episode?.title ?: "",
                    onBackPressed = onBackPressed,
                )
            },
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFEAEAEA))),
                    )
                    .padding(paddingValues)
                    .hideOnScroll { hideState ->
                        onAction(
                            when (hideState) {
                                ConnectedScrollVisibility.Hide -> PodcastEpisodeAction.ScreenScrolled(true)
                                ConnectedScrollVisibility.Show -> PodcastEpisodeAction.ScreenScrolled(false)
                            },
                        )
                    }
                    .verticalScroll(rememberScrollState()),
            ) {
                // These modifiers are appended after EpisodeImage's own size and padding, so this
                // extra padding and the centering apply on top of its default 400dp size.
                EpisodeImage(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(Dimensions.PodcastDetailsScreen.contentPadding),
                    imageUrl = state.episode?.imageUrl ?: "",
                )
                // On phones the info block brings its own background artwork, because there is no
                // outer Box drawing it.
                EpisodeInfoWithBackground(
                    modifier = Modifier.fillMaxWidth(),
                    state = state,
                    onAction = onAction,
                )
                //Leave some space for miniplayer.
                Spacer(modifier = Modifier.height(Dimensions.MediaPlayer.supportScrollPadding))
            }
        }
    }
}

/**
 * A card with a transparent container. Only the top-end corner is rounded, 50dp when selected and
 * square otherwise, and the content lambda is passed straight to Card.
 */
@Composable
private fun EpisodeCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        shape = RoundedCornerShape(
            topEnd = when (selected) {
                true -> 50.dp
                false -> 0.dp
            },
        ),
        content = content,
    )
}

/**
 * The modifier chain applies size first, then horizontal padding, then a square aspect ratio, and
 * the caller's modifier last. Both the loading and the failure state show the podcast_image
 * drawable.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun EpisodeImage(
    modifier: Modifier = Modifier,
    imageUrl: String,
    size: Dp = 400.dp,
) {
    GlideImage(
        model = imageUrl,
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .padding(horizontal = Dimensions.PodcastDetailsScreen.chanelImagePadding)
            .aspectRatio(1f)
            .then(modifier),
        contentScale = ContentScale.Crop,
        loading = placeholder(R.drawable.podcast_image),
        failure = placeholder(R.drawable.podcast_image),
    )
    // Emitted as a sibling of the image in the caller's layout, so it adds a vertical gap only
    // inside a Column, as in both callers here.
    Spacer(modifier = Modifier.height(Dimensions.Spacing.large))
}

/**
 * Returns early without emitting anything when the state has no episode. After this check,
 * state.episode is read as non-null below.
 */
@Composable
internal fun EpisodeInfo(
    modifier: Modifier = Modifier,
    state: PodcastEpisodeState,
    onAction: (PodcastEpisodeAction) -> Unit,
) {
    val context = LocalContext.current
    val episode = state.episode ?: return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Dimensions.PodcastDetailsScreen.contentPadding),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The icon reflects episode.isPlaying from state. A tap sends PauseEpisode while
            // playing and PlayEpisode otherwise, and the icon only changes when the view model
            // emits new state.
            PlayPauseIconButton(
                isPlaying = episode.isPlaying,
                size = Dimensions.Icon.xlarge,
                onClick = {
                    when (episode.isPlaying) {
                        true -> PodcastEpisodeAction.PauseEpisode
                        false -> PodcastEpisodeAction.PlayEpisode
                    }.also {
                        onAction(it)
                    }
                },
            )

            // Works the same way as the play button: in-playlist episodes send RemoveQueuedEpisode
            // and others send QueueEpisode, and the icon waits for the updated inPlaylist flag.
            AddToPlaylistIconButton(
                inPlaylist = episode.inPlaylist,
                size = Dimensions.Icon.xlarge,
                onClick = {
                    when (episode.inPlaylist) {
                        true -> PodcastEpisodeAction.RemoveQueuedEpisode
                        false -> PodcastEpisodeAction.QueueEpisode
                    }.also {
                        onAction(it)
                    }
                },
            )
        }

        Spacer(modifier = Modifier.height(Dimensions.Spacing.medium))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.Padding.medium),
        ) {
            // The premium badge and its spacer appear only when showPremiumLabel is set, so the
            // title moves up when it is absent.
            if (state.episode.showPremiumLabel) {
                PremiumBadge()
                Spacer(modifier = Modifier.height(Dimensions.Spacing.medium))
            }

            TitleText(state.episode.title)
            Spacer(modifier = Modifier.height(Dimensions.Spacing.medium))
            // Builds one uppercased, single-line label of the formatted date, " / ", and the
            // duration. The duration is passed as whole seconds, so 1h 2m 5s is passed as 3725.
            SmallLabelText(
                (formatDate(episode.date) + " / " + formatAudioDuration(
                    episode.duration.inWholeSeconds.toInt(),
                    context, "",
                )).uppercase(),
                maxLines = 1,
            )
            Spacer(modifier = Modifier.height(Dimensions.Spacing.large))
            BodyText(state.episode.description)
        }
    }
}

/**
 * Stacks the background artwork and EpisodeInfo in the same Box. The image comes first, so the
 * info draws on top of it.
 */
@Composable
internal fun EpisodeInfoWithBackground(
    modifier: Modifier = Modifier,
    state: PodcastEpisodeState,
    onAction: (PodcastEpisodeAction) -> Unit,
) {
    Column(modifier = modifier) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Image(
                painter = painterResource(id = R.drawable.podcast_background),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillBounds,
            )
            EpisodeInfo(
                modifier = Modifier.fillMaxWidth(),
                state = state,
                onAction = onAction,
            )
        }
    }
}


@DevicesPreview
@Composable
private fun ContentPreview() {
    PrenlyTheme {
    }
}

/**
 * Runs for each side effect collected by PodcastEpisodeScreen.
 */
internal fun handleSideEffect(context: Context, sideEffect: PodcastEpisodeSideEffect) {
    when (sideEffect) {
        // Login starts only when the context is an AuthorizationHostActivity. From any other
        // context this side effect does nothing.
        PodcastEpisodeSideEffect.Authenticate -> {
            if (context is AuthorizationHostActivity) {
                AuthorityFactory.getAuthority().login()
            }
        }

        is PodcastEpisodeSideEffect.ShowError -> {
            // The error's string resource is resolved with the given context before it is handed
            // to SnackBarHelper.
            SnackBarHelper.showSnackBar(
                context.getString(sideEffect.textRes),
            )
        }
    }
}
