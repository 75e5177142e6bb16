/*
 * Shows play/pause and queue buttons for one article inside the reader document and keeps them in
 * step with the shared player state stream. The subscription starts when the fragment is built, is
 * made again by restore and is disposed by recycle. Each emission updates the views only if the
 * binding exists, so updates that arrive before inflation are dropped. A click on play/pause swaps
 * the button for a loading view until the next emission brings it back. applyValues hides the
 * controls when TTS is enabled and tints both buttons from the display mode.
 */
package se.synenia.media.reader.model.articlereader

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.MarginLayoutParams

import androidx.core.view.updateLayoutParams

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

import se.synenia.media.reader.R
import se.synenia.media.reader.audio.PlayerStateHolder
import se.synenia.media.reader.audio.isArticleInTheQueue
import se.synenia.media.reader.audio.isPlayingSame
import se.synenia.media.reader.databinding.ReaderArticleAudioControlBinding
import se.synenia.media.reader.model.DisplayMode
import se.synenia.media.reader.model.ReaderSettingsValues
import se.synenia.media.reader.reader.Reader
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.Issue

class FragmentAudioControl(private val issue: Issue, private val article: Article) : DocumentFragment(), RecyclableFragment {
    /**
     * Stays null until getView inflates the layout; every later view update goes through a null
     * check on it.
     */
    var binding: ReaderArticleAudioControlBinding? = null
    /**
     * Starts as an empty disposable so the first subscribeToPlayerUpdates call can dispose it
     * without a null check.
     */
    var playerDisposable = Disposable.empty()

    init {
        // Marks this fragment as not readable; FragmentBox copies the same flag from the fragment
        // it wraps.
        readable = false

        subscribeToPlayerUpdates()
    }

    private fun subscribeToPlayerUpdates() {
        // Disposing first means a restore after recycle leaves only one subscription writing to
        // the same views.
        playerDisposable.dispose()

        // Observed on the main thread because the callback writes view properties.
        playerDisposable = PlayerStateHolder.getPlayerState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { playerState ->
                       binding?.let { binding ->
                           binding.loadingView.visibility = View.GONE
                           binding.audioPlayPause.visibility = View.VISIBLE
                           // The activated state picks the active tint from the colour list in
                           // applyValues, and it decides between pause and start in
                           // handlePlayPause.
                           binding.audioPlayPause.isActivated =
                               playerState.isPlayingSame(issue.id, article.id.toLong())
                           // issue.id!! throws if the issue has no id.
                           binding.audioQueue.setImageResource(
                                   if(playerState.queue.isArticleInTheQueue(issue.id!!, article.id.toLong()))
                                         R.drawable.ic_article_audio_queue_remove
                                   else    R.drawable.ic_article_audio_queue_add
                           )
                       }
                   }
    }

    override fun restore() {
        subscribeToPlayerUpdates()
    }

    override fun getView(context: Context): View {
        // The cached view is reused only when it was inflated with the same context; any other
        // context inflates a new binding that replaces the old one.
        if (binding?.root?.context == context) return binding!!.root

        return ReaderArticleAudioControlBinding.inflate(LayoutInflater.from(context)).apply {
            audioPlayPause.setOnClickListener(::handlePlayPause)
            audioQueue.setOnClickListener(::handleQueueButtonClick)
        }.run {
            binding = this
            root
        }
    }

    /**
     * Reports the root as the only margin view, at index 0; nothing is reported before inflation.
     */
    override fun forEachMarginView(context: Context?, callback: OnMarginViewCallback?) {
        binding?.root?.let { callback?.onView(0, it) }
    }

    /**
     * The control has no text views, so text settings have nothing to visit here.
     */
    override fun forEachTextView(context: Context?, callback: OnTextViewCallback?) = Unit

    override fun applyValues(context: Context?, values: ReaderSettingsValues?, callback: OnTextViewCallback?) {
        binding?.apply {
            root.let { rootView ->
                values?.let { readerSettingsValues ->
                    audioContainer.visibility = when (readerSettingsValues.isTtsEnabled) {
                        true -> View.GONE
                        false -> View.VISIBLE
                    }
                    val defaultColor =
                        readerSettingsValues.displayMode.getColor(DisplayMode.ColorType.articleAudioDefaultColor,
                                                                  rootView.context)
                    val tintColor = readerSettingsValues.displayMode.getColor(DisplayMode.ColorType.articleAudioActiveColor, rootView.context)
                    // State sets are matched in order, so the activated set must come first; the
                    // empty set matches every state and acts as the fallback. An activated button
                    // gets tintColor and any other gets defaultColor.
                    val states = arrayOf(
                        intArrayOf(android.R.attr.state_activated),  // activated buttons get the active tint
                        intArrayOf()
                    )
                    val colors = intArrayOf(
                        tintColor,
                        defaultColor
                    )

                    val colorStateList = ColorStateList(states, colors)
                    audioPlayPause.imageTintList = colorStateList
                    audioQueue.imageTintList = colorStateList
                }

            }
        }

        // Runs even when the binding or the values are null.
        super.applyValues(context, values, callback)
    }

    /**
     * The top margin goes on the root and the bottom margin on the inner audioContainer, each only
     * when its layout params are MarginLayoutParams.
     */
    override fun setParagraphSpacing(context: Context?, topMargin: Int, bottomMargin: Int) {
        binding?.root?.let { rootView ->
            if (rootView.layoutParams is MarginLayoutParams)
                rootView.updateLayoutParams<MarginLayoutParams> { this.topMargin = topMargin }

            binding?.audioContainer?.let { audioContainerView ->
                if (audioContainerView.layoutParams is MarginLayoutParams)
                    audioContainerView.updateLayoutParams<MarginLayoutParams> { this.bottomMargin = bottomMargin }
            }
        }
    }

    override fun initTextViews(context: Context?, reader: Reader?) {
        super.initTextViews(context, reader)
    }

    /**
     * Only the subscription ends; the binding is kept, so getView with the same context returns
     * the same view and restore subscribes again.
     */
    override fun recycle() {
        playerDisposable.dispose()
    }

    private fun handlePlayPause(button: View) {
        binding?.apply {
            loadingView.visibility = View.VISIBLE
            button.visibility = View.GONE
        }
        // Activated means the player is playing this article, so the click pauses; otherwise it
        // starts or resumes this article.
        if (button.isActivated) {
            PlayerStateHolder.pause()
        } else {
            PlayerStateHolder.startOrResume(issue, article)
        }
    }

    private fun handleQueueButtonClick(button: View) {
        // The flip shows at once; the next player emission sets the queue icon from the real
        // queue.
        button.isActivated = !button.isActivated

        // The choice comes from the queue in PlayerStateHolder, not from the button state;
        // article.name!! throws if the name is null.
        when (PlayerStateHolder.isArticleInAudioQueue(article.id.toLong(), issue.id!!)){
            true -> PlayerStateHolder.removeItemFromQueueByArticleId(article.id.toLong(), issue.id!!)
            false -> PlayerStateHolder.addItemToQueue(issue, article.id, article.name!!)
        }
    }
}
