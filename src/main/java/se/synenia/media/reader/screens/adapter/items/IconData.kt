package se.synenia.media.reader.screens.adapter.items

import android.graphics.drawable.Drawable

/** An icon on a row; token comes back with the click. */
data class IconData(val drawable: Drawable?, val token: Any, val contentDescription: String)
