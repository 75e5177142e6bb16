package se.synenia.media.reader.ui.view

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll

/** Whether chrome around a scrolled list (such as the mini player) should hide or show. */
enum class ConnectedScrollVisibility { Hide, Show }

/** Reports Hide when the content is scrolled down and Show when it is scrolled up, once per change. */
fun Modifier.hideOnScroll(onScreenScrolled: (ConnectedScrollVisibility) -> Unit): Modifier = composed {
    // Rebuilt only when the callback changes, so last survives recomposition.
    val connection = remember(onScreenScrolled) {
        object : NestedScrollConnection {
            /**
             * Starts at Show, so a first scroll up reports nothing.
             */
            var last = ConnectedScrollVisibility.Show

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // A zero y, as in a horizontal scroll, changes nothing.
                val visibility = when {
                    available.y < 0 -> ConnectedScrollVisibility.Hide
                    available.y > 0 -> ConnectedScrollVisibility.Show
                    else -> return Offset.Zero
                }
                if (visibility != last) {
                    last = visibility
                    onScreenScrolled(visibility)
                }
                // Consumes nothing, so the list still scrolls by the full amount.
                return Offset.Zero
            }
        }
    }
    nestedScroll(connection)
}
