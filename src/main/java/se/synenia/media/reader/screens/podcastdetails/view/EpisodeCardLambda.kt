/*
 * Lays out one podcast episode row and turns its clicks into PodcastDetailsAction values. Tapping
 * the row opens the episode. The play/pause and playlist buttons each choose between two actions
 * based on the item's current isPlaying or inPlaylist flag, so those flags decide which action is
 * sent. Play and queue actions carry the slug, audio URL, title and duration in whole seconds.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.Locale

import se.synenia.media.reader.base.generic.extension.formatAudioDuration
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsAction
import se.synenia.media.reader.widget.startpage.PodcastEpisodeItem
import se.synenia.media.reader.ui.theme.Dimensions
import se.synenia.media.reader.ui.view.AddToPlaylistIconButton
import se.synenia.media.reader.ui.view.PlayPauseIconButton
import se.synenia.media.reader.ui.view.PremiumBadge
import se.synenia.media.reader.ui.view.SmallLabelText
import se.synenia.media.reader.ui.view.SmallText
import se.synenia.media.reader.ui.view.SmallTitleText
import se.synenia.media.reader.utils.formatDate

        /**
         * Sends only the slug; no other episode field goes with the open action.
         */
        private fun openEpisode(onAction: (PodcastDetailsAction) -> Unit, episode: PodcastEpisodeItem) {
            onAction(PodcastDetailsAction.OpenEpisodeScreen(episode.slug))
        }

        /**
         * The choice comes from the item's isPlaying flag. A playing item sends PauseEpisode.
         * Otherwise it sends PlayEpisode with the duration truncated to whole seconds, so 5 min
         * 59.9 s becomes 359.
         */
        private fun togglePlayback(onAction: (PodcastDetailsAction) -> Unit, episode: PodcastEpisodeItem) {
            if(episode.isPlaying) {
                onAction(PodcastDetailsAction.PauseEpisode(episode.slug))
            } else {
                onAction(
                    PodcastDetailsAction.PlayEpisode(
                        episode.slug,
                        episode.audioUrl,
                        episode.title,
                        episode.duration.inWholeSeconds.toInt()
                    )
                )
            }
        }

        /**
         * Same shape as togglePlayback, keyed on inPlaylist. A queued episode sends
         * RemoveQueuedEpisode by slug. An unqueued one sends QueueEpisode with the same four
         * fields that PlayEpisode gets.
         */
        private fun toggleQueue(onAction: (PodcastDetailsAction) -> Unit, episode: PodcastEpisodeItem) {
            if(episode.inPlaylist) {
                onAction(PodcastDetailsAction.RemoveQueuedEpisode(episode.slug))
            } else {
                onAction(
                    PodcastDetailsAction.QueueEpisode(
                        episode.slug,
                        episode.audioUrl,
                        episode.title,
                        episode.duration.inWholeSeconds.toInt()
                    )
                )
            }
        }


    /**
     * The outer Column carries the click, so tapping the row area opens the episode. Start padding
     * is set here, while end padding is set only on the description column, which lets the buttons
     * sit nearer the right edge.
     */
    @Composable
    internal fun ColumnScope.PodcastEpisodeRow(
        onAction: (PodcastDetailsAction) -> Unit,
        episode: PodcastEpisodeItem,
        context: Context,
        isLastItem: Boolean,
    ) {
        Column(
            modifier = Modifier
                .clickable { openEpisode(onAction, episode) }
                .fillMaxWidth()
                .padding(
                    start = Dimensions.PodcastDetailsScreen.episodeHorizontalPadding,
                    top = Dimensions.Padding.large,
                )
        ) {
            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                // weight(1f) gives the text column the width left after the button row is
                // measured, so long titles wrap instead of pushing the buttons out.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            top = Dimensions.PodcastDetailsScreen.episodeVerticalPadding,
                        )
                ) {
                    // Builds the date, then " / ", then the formatted duration. The result is
                    // upper-cased with Locale.ROOT, so the casing does not depend on the device
                    // language.
                    SmallLabelText(
                        text = "${formatDate(episode.date)} / ${
                            formatAudioDuration(episode.duration.inWholeSeconds.toInt(), context, "")
                        }".uppercase(Locale.ROOT),
                        maxLines = 1,
                    )
                    // The premium badge and its extra spacer appear only when showPremiumLabel is
                    // true, so other rows lack that spacing.
                    if (episode.showPremiumLabel) {
                        Spacer(Modifier.height(Dimensions.Spacing.medium))
                        PremiumBadge()
                    }
                    Spacer(Modifier.height(Dimensions.Spacing.medium))
                    SmallTitleText(
                        text = episode.title,
                        maxLines = 2,
                    )

                }
                Row(
                    modifier = Modifier
                        .padding(end = 4.dp)
                ) {
                    PlayPauseIconButton(
                        isPlaying = episode.isPlaying,
                        onClick = { togglePlayback(onAction, episode) }
                    )
                    AddToPlaylistIconButton(
                        inPlaylist = episode.inPlaylist,
                        onClick = { toggleQueue(onAction, episode) }
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = Dimensions.Spacing.medium,
                        end = Dimensions.PodcastDetailsScreen.episodeHorizontalPadding,
                    )
            ) {
                SmallText(
                    text = episode.description,
                    maxLines = 2,
                )
                Spacer(Modifier.height(Dimensions.Padding.large))
                // The divider is left out for the last item so the list does not end with a line.
                // The spacer above still keeps the bottom gap.
                if (!isLastItem) HorizontalDivider(Modifier.fillMaxWidth())
            }
        }
    }
