package se.synenia.media.reader.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import org.koin.androidx.compose.KoinAndroidContext

/** Wide screens (tablets, landscape) get the two-column layouts. */
@Composable
fun isWideScreen(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

/** Sets the content with the app's Koin context, so koinViewModel() finds the definitions. */
fun ComposeView.setContentWithKoin(content: @Composable () -> Unit) = setContent { KoinAndroidContext { content() } }
