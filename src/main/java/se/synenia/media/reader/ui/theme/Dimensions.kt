/*
 * Holds fixed Compose sizes in dp and sp, grouped by use into nested objects, so screens read
 * values such as Dimensions.Spacing.large. Most entries are plain constants, but a few derive from
 * sibling values, so changing one base value also moves the values built from it.
 */
package se.synenia.media.reader.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object Dimensions {
    object Spacing {
        val small = 4.dp
        val medium = 8.dp
        val large = 16.dp
        val xlarge = 32.dp
    }

    object Padding {
        val xsmall = 2.dp
        val small = 4.dp
        val medium = 8.dp
        val large = 16.dp
        val xlarge = 32.dp
    }

    object Icon {
        val small = 16.dp
        val medium = 24.dp
        val large = 32.dp
        val xlarge = 42.dp
    }

    object PodcastDetailsScreen {
        val contentPadding = 24.dp
        /**
         * Reuses contentPadding, so the channel image padding and the episode header top both
         * follow any change to it.
         */
        val chanelImagePadding = contentPadding
        val episodeHorizontalPadding = 16.dp
        val episodeVerticalPadding = 8.dp
        /**
         * Resolves to start and end 16.dp, top 24.dp from contentPadding, bottom 8.dp.
         */
        val episodeHeaderPadding = PaddingValues(
            start = episodeHorizontalPadding,
            top = chanelImagePadding,
            end = episodeHorizontalPadding,
            bottom = episodeVerticalPadding
        )
    }

    object Podcast {
        val channelImageSize = 100.dp
    }

    object List {
        val horizontalPadding = 16.dp
        val verticalPadding = 8.dp
        val padding = PaddingValues(
            horizontal = horizontalPadding,
            vertical = verticalPadding
        )
    }

    object MediaPlayer {
        val supportScrollPadding = 146.dp
    }

    object PagerTopBar {
        val height = 48.dp
        val textSize = 16.sp
        /**
         * Ties the icon size to the bar height, 48.dp, so both change together.
         */
        val iconSize = height
    }
}
