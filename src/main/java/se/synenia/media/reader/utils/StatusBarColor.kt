package se.synenia.media.reader.utils

import android.content.Context
import android.view.Window

/** The status bar takes the configured top bar colour. */
fun Window.updateStatusBarColor(context: Context) {
    // Read from preferences on each call; call again after the top bar colour changes.
    statusBarColor = Preferences.getTopbarColor(context)
}
