/*
 * Keeps the podcast details screen's composable lambdas as fields of one object, so each is built
 * once and then reused. Each lambda has a fixed key and tracked set to false, and each receives
 * the scope that its caller supplies.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import kotlin.time.Duration.Companion.minutes
import org.joda.time.LocalDate
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import se.synenia.media.reader.base.R
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsAction
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsState
import se.synenia.media.reader.screens.podcastdetails.PodcastEpisodeItem
import se.synenia.media.reader.ui.theme.Dimensions
import se.synenia.media.reader.ui.view.TitleText

internal object ComposableSingletonsPodcastDetailsScreen {
  /**
   * Serves as a lazy list item. It ignores the item scope and draws the episodes header with the
   * screen's horizontal content padding.
   */
  val lambda_1 = composableLambdaInstance(
      key = -1744102752,
      tracked = false) @Composable { _: LazyItemScope ->
    PodcastEpisodesHeader(Modifier.padding(horizontal = Dimensions.PodcastDetailsScreen.contentPadding))
  }

  /**
   * Row-scoped content that shows only the localized load-more label and leaves the row scope
   * unused.
   */
  val lambda_2 = composableLambdaInstance(
      key = 954999098,
      tracked = false) @Composable { _: RowScope ->
    Text(text = stringResource(R.string.load_more))
  }

  /**
   * Column-scoped content that wraps the episode list header title in its own padded Column.
   */
  val lambda_3 = composableLambdaInstance(
      key = 432360896,
      tracked = false) @Composable { _: ColumnScope ->
    Column(modifier = Modifier.padding(Dimensions.PodcastDetailsScreen.episodeHeaderPadding)) {
      // Kotlin's uppercase() does not depend on locale, so the header text reads the same in every
      // device language. It is drawn in the theme's on-surface color.
      TitleText(text = stringResource(R.string.episodes_list_header)
          .uppercase(), color = MaterialTheme.colorScheme.onSurface)
    }
  }

  // Sample content with three episodes
  val lambda_4 = composableLambdaInstance(
      key = -234010309,
      tracked = false) @Composable {
    // Builds a fixed state with content access allowed. Its three episodes differ only in id,
    // date, title, description and audio address. Each is 19 minutes long, shows the premium
    // label, and is neither playing nor in the playlist. Both callbacks do nothing, and the second
    // ignores its PodcastDetailsAction.
    Content(state = PodcastDetailsState(id = "1", title = "Lydguiden", caption = "AVISEN / MUSIK", description = "Her er din guide til sidste halvdel af sommerens festivaler: »På Tønder Festival er der altid gode koncerter, som du ikke vidste, at du godt ville høre«", canAccessContent = true, episodes = listOf(PodcastEpisodeItem(id = "1", date = LocalDate(2021, 4, 16), duration = 19.minutes, title = "Episode 1", publication = "Publication", description = "Description 1", showPremiumLabel = true, imageUrl = "https://via.placeholder.com/150", audioUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3"), PodcastEpisodeItem(id = "2", date = LocalDate(2021, 4, 17), duration = 19.minutes, title = "Episode 2", publication = "Publication", description = "Description 2", showPremiumLabel = true, imageUrl = "https://via.placeholder.com/150", audioUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-2.mp3"), PodcastEpisodeItem(id = "3", date = LocalDate(2021, 4, 18), duration = 19.minutes, title = "Episode 3", publication = "Publication", description = "Description 3", showPremiumLabel = true, imageUrl = "https://via.placeholder.com/150", audioUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-3.mp3"))), {
      }, { _: PodcastDetailsAction ->
      })
  }
}
