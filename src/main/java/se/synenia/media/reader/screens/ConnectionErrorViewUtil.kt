/*
 * Fills a connection error view from the failure's cause, wires its two buttons to the caller's
 * listeners, and makes it visible. Each call sets the text and both listeners again, so a recycled
 * view can be bound anew.
 */
package se.synenia.media.reader.screens

import android.view.View
import se.synenia.media.reader.base.R
import se.synenia.media.reader.databinding.DialogConnectionErrorBinding
import se.synenia.media.reader.event.net.NoInternetCause

/** Shows the connection error view: why it failed, a retry tinted tintColor, and My content. */
object ConnectionErrorViewUtil {
    fun displayConnectionErrorView(
        cause: NoInternetCause,
        binding: DialogConnectionErrorBinding,
        onMyContent: View.OnClickListener,
        onRetry: View.OnClickListener,
        tintColor: Int,
    ) {
        // An unreachable server gets its own instructions; any other cause gets the general retry
        // text.
        binding.retryInstructionsText.setText(
            if (cause == NoInternetCause.UNREACHABLE_SERVER) R.string.connection_error_server_unavailable_instructions
            else R.string.connection_error_instructions_retry
        )
        // Zero means no tint, so the layout's own colour stays.
        if (tintColor != 0) binding.retryText.setTextColor(tintColor)
        binding.retryText.setOnClickListener(onRetry)
        binding.myContentButton.setOnClickListener(onMyContent)
        binding.root.visibility = View.VISIBLE
    }
}
