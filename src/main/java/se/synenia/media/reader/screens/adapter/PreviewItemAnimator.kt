package se.synenia.media.reader.screens.adapter

import androidx.recyclerview.widget.DefaultItemAnimator

/** Animates rows in and out, but updates a changed row in place (download progress) without a fade. */
class PreviewItemAnimator : DefaultItemAnimator() {
    init {
        // Without this, each progress update would cross-fade the whole cell.
        supportsChangeAnimations = false
    }
}
