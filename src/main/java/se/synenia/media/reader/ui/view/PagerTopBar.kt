/*
 * Shared screen chrome in Compose: a one-row top bar coloured from prenlyColors, a pull-to-refresh
 * wrapper, and a podcast cover loaded with Glide. The bar's height, icon size and text size come
 * from Dimensions.PagerTopBar. The title and the back icon share one tint, so both stay readable
 * on the bar colour.
 */
package se.synenia.media.reader.ui.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import se.synenia.media.reader.R
import se.synenia.media.reader.ui.theme.Dimensions
import se.synenia.media.reader.ui.theme.prenlyColors

/** The screen's top bar in the configured top bar colours; the back button shows when onBackPressed is given. */
@Composable
fun PagerTopBar(modifier: Modifier = Modifier, title: String, onBackPressed: (() -> Unit)? = null) {
    // Read once, so the background and both tints come from the same colour set.
    val colors = MaterialTheme.prenlyColors
    Row(modifier.background(colors.topBarColor).height(Dimensions.PagerTopBar.height), verticalAlignment = Alignment.CenterVertically) {
        // Without a callback, the title starts at the bar's edge with only its horizontal padding.
        if (onBackPressed != null) {
            IconButton(onBackPressed, Modifier.size(Dimensions.PagerTopBar.iconSize)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = colors.topBarTextColor)
            }
        }
        // Keeps a long title on one line, cut with an ellipsis, inside the fixed-height bar.
        Text(
            title, Modifier.padding(horizontal = Dimensions.Padding.large), color = colors.topBarTextColor,
            fontSize = Dimensions.PagerTopBar.textSize, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A thin wrapper that passes the refreshing flag and the callback straight to Material3's
 * PullToRefreshBox. That API is experimental, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullToRefresh(modifier: Modifier = Modifier, refreshing: Boolean, onRefresh: () -> Unit, content: @Composable () -> Unit) =
    PullToRefreshBox(refreshing, onRefresh, modifier) { content() }

/** A podcast's square cover, with the podcast placeholder while it loads or when it is missing. */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun PodcastChannelImage(modifier: Modifier = Modifier, cornerRadius: Int = 0, imageUrl: String?) = Box(modifier) {
    // The corner radius is in dp and clips only the image, not the surrounding Box. Crop scaling
    // trims the image instead of leaving empty bands.
    GlideImage(
        imageUrl, null, Modifier.clip(RoundedCornerShape(cornerRadius.dp)), contentScale = ContentScale.Crop,
        loading = placeholder(R.drawable.podcast_image), failure = placeholder(R.drawable.podcast_image),
    )
}
