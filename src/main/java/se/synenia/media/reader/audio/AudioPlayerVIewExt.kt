/*
 * Extension functions that bind an AudioPlayerView to an AudioPlayerViewModel and route back
 * presses through the view. setupAudioPlayer forwards each view callback to a one-line private
 * function that calls the matching view model method. It then starts the view model's audio state
 * observation and observes its UI state and UI events for the lifecycle of the given owner. Events
 * either show an error dialog or reset the mini player. setupBackPressHandling lets the view
 * handle back presses first.
 */
package se.synenia.media.reader.audio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import se.synenia.media.reader.R
import se.synenia.media.reader.base.ui.contract.Font
import se.synenia.media.reader.base.ui.contract.FontWeight
import se.synenia.media.reader.utils.ViewUtils

fun AudioPlayerView.setupAudioPlayer(activity: ComponentActivity, viewmodel: AudioPlayerViewModel ) {
    // The activity serves as both the dialog context and the lifecycle owner.
    setupAudioPlayer(activity,activity,viewmodel)

}

fun AudioPlayerView.setupAudioPlayer(context: Context,lifecycleOwner: LifecycleOwner,viewmodel: AudioPlayerViewModel) {
    setOnControlButtonClicked{onControlButtonClicked(viewmodel)}
    setOnCloseButtonClicked{onCloseButtonClicked(viewmodel)}
    setOnSkipBackClicked{onSkipBack(viewmodel)}
    setOnSkipForwardClicked{onSkipForward(viewmodel)}
    setOnNextClicked{onSkipToNext(viewmodel)}
    setOnPreviousClicked{onSkipToPrevious(viewmodel)}
    setOnSeekToListener{ onUserChangedPosition(viewmodel,it)}
    setOnQueueItemDismissedListener{onQueueItemRemoved(viewmodel,it)}
    setClearQueueListener{onQueueCleared(viewmodel)}
    setOnQueueItemClickedListener{onPlaySelectedQueueItem(viewmodel,it)}
    // Observation starts before the LiveData observers attach. Those observers are bound to
    // lifecycleOwner, so they receive updates only while it is at least started and are removed
    // when it is destroyed.
    viewmodel.startObservingAudioState()
    // Null models are ignored, so the view keeps showing the last non-null state.
    val listener = Observer<AudioPlayerView.AudioPlayerModel?> { it?.let { updatePlayerModel(it) } }
    viewmodel.getUiState().observe(lifecycleOwner,listener)
    viewmodel.observeUiEvents().observe(lifecycleOwner, Observer<AudioPlayerViewModel.AudioPlayerUiEvent> {handleUiEvent(context,this,it)})
}

private fun handleUiEvent( context: Context, view: AudioPlayerView,event:AudioPlayerViewModel.AudioPlayerUiEvent) {
   // Only the first component of the event is used. Any other effect value matches no branch and
   // is dropped.
   val (effect) = event
   when (effect) {
       AudioPlayerViewModel.ErrorPlayingAudio -> displayAudioErrorAlertDialog(context)
       AudioPlayerViewModel.ResetMiniPlayerStateEvent-> view.resetUiState()
   }
}

private fun displayAudioErrorAlertDialog( context: Context) {
    // Inflated without a parent because the dialog sets the view itself, so the root's layout
    // params from the XML are not applied.
    val dialogView= LayoutInflater.from(context).inflate(R.layout.dialog_alert, null)
    val titleLabel = dialogView.findViewById<TextView>(R.id.title_label)
    val messageLabel = dialogView.findViewById<TextView>(R.id.message_label)
    messageLabel.typeface = Font.LATO.getTypeface(context, FontWeight.REGULAR)
    messageLabel.setText(se.synenia.media.reader.base.R.string.connection_error_server_unavailable)
    titleLabel.setTextSize(ViewUtils.spToPx(10.0).toFloat())
    val builder= AlertDialog.Builder(context)
    builder.setView(dialogView)
    val dialog: AlertDialog = builder.show()
    // The OK button exists only inside the custom layout, so its listener is attached after show
    // and just dismisses the dialog.
    dialogView.findViewById<View>(R.id.ok_button).setOnClickListener { dismissDialog(dialog,it) }
}
private fun dismissDialog(y: AlertDialog,v:View)
{
    y.dismiss()
}

/**
 * These forwarders pass the view's argument unchanged to the view model. The Long values from the
 * queue callbacks go through as given.
 */
private fun onUserChangedPosition(model: AudioPlayerViewModel,position: Int) =model.userChangedPosition(position)
private fun onCloseButtonClicked( model: AudioPlayerViewModel ) = model.closeAudioButtonClicked()
private fun onControlButtonClicked( model: AudioPlayerViewModel ) = model.controlButtonClicked()

private fun onSkipToPrevious( model: AudioPlayerViewModel ) = model.onSkipToPreviousClicked()
private fun onSkipToNext( model: AudioPlayerViewModel ) = model.onSkipToNextClicked()
private fun onSkipForward( model: AudioPlayerViewModel ) = model.skipForwardClicked()
private fun onSkipBack( model: AudioPlayerViewModel ) = model.skipBackClicked()

private fun onQueueItemRemoved( model: AudioPlayerViewModel , pos: Long ) = model.queueItemRemoved(pos)
private fun onQueueCleared( model: AudioPlayerViewModel) = model.queueCleared()

private fun onPlaySelectedQueueItem( model: AudioPlayerViewModel,pos: Long ) = model.playSelectedQueueItem(pos)

fun AudioPlayerView.setupBackPressHandling( activity: ComponentActivity)
{
    // The callback is created enabled and added with the activity as owner. It is consulted only
    // while the activity is started and is removed when the activity is destroyed. Callbacks added
    // later run before it.
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // The view's onBackPressed returns true when the view consumed the press itself, and
            // the press then goes no further.
            if (this@setupBackPressHandling.onBackPressed()) {
                return
            }
            // The callback disables itself and dispatches back again, so the next handler or the
            // activity receives the press; it is enabled again afterwards.
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }

    activity.onBackPressedDispatcher.addCallback(activity, callback)
}
