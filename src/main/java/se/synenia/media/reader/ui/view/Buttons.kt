/*
 * Compose buttons for audio playback and the listening queue, plus a subscription badge. The
 * play/pause icon comes from one private helper, so the text button and the icon button swap icon
 * and content description the same way.
 */
package se.synenia.media.reader.ui.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import se.synenia.media.reader.R
import se.synenia.media.reader.ui.theme.Dimensions

/**
 * Pause uses an app drawable, while play uses the Material PlayArrow icon. Both carry a localized
 * content description for accessibility.
 */
@Composable
private fun PlayPauseIcon(isPlaying: Boolean, modifier: Modifier = Modifier) = if (isPlaying) {
    Icon(painterResource(R.drawable.ic_podcast_pause), stringResource(R.string.pause), modifier)
} else {
    Icon(Icons.Filled.PlayArrow, stringResource(R.string.play), modifier)
}

/** A button with a play or pause icon before its text. */
@Composable
fun PlayTextButton(modifier: Modifier = Modifier, text: String, isPlaying: Boolean, onClick: () -> Unit) =
    Button(onClick, modifier) {
        // Only the icon is padded, so the gap sits between the icon and the text.
        PlayPauseIcon(isPlaying, Modifier.padding(end = Dimensions.Spacing.medium))
        Text(text)
    }

/**
 * The size applies to the whole button and its tap target. The icon inside is given no size of its
 * own here.
 */
@Composable
fun PlayPauseIconButton(isPlaying: Boolean, size: Dp = Dimensions.Icon.large, onClick: () -> Unit) =
    IconButton(onClick, Modifier.size(size)) { PlayPauseIcon(isPlaying) }

@Composable
fun AddToPlaylistIconButton(inPlaylist: Boolean, size: Dp = Dimensions.Icon.large, onClick: () -> Unit) =
    IconButton(onClick, Modifier.size(size)) {
        // The icon shows the action a tap performs: remove when the item is already queued, add
        // otherwise.
        if (inPlaylist) {
            Icon(painterResource(R.drawable.ic_article_audio_queue_remove), stringResource(R.string.remove_from_queue))
        } else {
            Icon(painterResource(R.drawable.ic_article_audio_queue_add), stringResource(R.string.add_to_queue))
        }
    }

/** The label on content that needs a subscription. */
@Composable
fun PremiumBadge() = Text(
    stringResource(R.string.premium_label),
    Modifier
        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(Dimensions.Padding.small))
        .padding(horizontal = Dimensions.Padding.small, vertical = Dimensions.Padding.xsmall),
    color = MaterialTheme.colorScheme.onPrimary,
    style = MaterialTheme.typography.labelSmall,
)
