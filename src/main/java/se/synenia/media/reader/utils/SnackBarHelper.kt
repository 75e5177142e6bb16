package se.synenia.media.reader.utils

import android.view.View
import com.google.android.material.snackbar.Snackbar
import se.synenia.media.reader.activity.SyneniaReaderApplication

/** Short messages at the bottom of the screen the user is on; callable from any thread. */
object SnackBarHelper {
    @JvmStatic
    fun showSnackBar(text: String) {
        val view = SyneniaReaderApplication.getCurrentActivity()?.findViewById<View>(android.R.id.content) ?: return
        view.post { Snackbar.make(view, text, Snackbar.LENGTH_LONG).show() }
    }
}
