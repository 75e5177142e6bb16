package se.synenia.media.reader.ui.theme

import androidx.compose.material3.Typography

/** The Material type scale the app's Compose screens use. */
val Typography = Typography()
