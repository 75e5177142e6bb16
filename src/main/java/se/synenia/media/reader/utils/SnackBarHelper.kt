package se.synenia.media.reader.utils

import android.view.View
import com.google.android.material.snackbar.Snackbar
import se.synenia.media.reader.activity.SyneniaReaderApplication

/** Short messages at the bottom of the screen the user is on; callable from any thread. */
object SnackBarHelper {
    @JvmStatic
    fun showSnackBar(text: String) = showSnackBar(text, Snackbar.LENGTH_LONG)

    /** duration is Snackbar's: LENGTH_SHORT, LENGTH_LONG or a time in ms. */
    @JvmStatic
    fun showSnackBar(text: String, duration: Int) {
        // With no current activity the message is dropped. Posting to the view shows the Snackbar
        // on the main thread, whichever thread called.
        val view = SyneniaReaderApplication.getCurrentActivity()?.findViewById<View>(android.R.id.content) ?: return
        view.post { Snackbar.make(view, text, duration).show() }
    }

    /** A message with an action button that runs onAction. */
    @JvmStatic
    fun showSnackBarWithAction(text: String, action: String, onAction: View.OnClickListener) {
        // Dropped as well without a current activity; onAction runs on the main thread on click.
        val view = SyneniaReaderApplication.getCurrentActivity()?.findViewById<View>(android.R.id.content) ?: return
        view.post { Snackbar.make(view, text, Snackbar.LENGTH_LONG).setAction(action, onAction).show() }
    }
}
