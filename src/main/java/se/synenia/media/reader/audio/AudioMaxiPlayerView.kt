/*
 * Renders an AudioPlayerModel into a full-screen MotionLayout player: playback controls, seek bar,
 * subtitle, cover art and a swipeable queue list, forwarding user actions through caller-set
 * lambdas. onFinishInflate must run first because it creates the binding, wires the seek bar and
 * builds the queue adapter that every other method uses. onAttachedToWindow loads the motion scene
 * and jumps to a start state. onConfigurationChanged re-selects the state and redraws the cover
 * when orientation changes. updatePlayerModel is the single data input; it writes only values that
 * differ from what the views already show and keeps the model in currentModel for later redraws.
 */
package se.synenia.media.reader.audio

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.text.toSpannable
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.window.layout.WindowMetricsCalculator
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.FixedSizeDrawable
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.AudioQueueAdapter
import se.synenia.media.reader.activity.SwipeToDismissItemTouchHelperCallback
import se.synenia.media.reader.audio.AudioPlayerView.AudioPlayerModel
import se.synenia.media.reader.audio.ImageData.ImageUrl
import se.synenia.media.reader.audio.ImageData.PrenlyImage
import se.synenia.media.reader.audio.AudioPlayerView.AudioQueueItemModel
import se.synenia.media.reader.base.generic.extension.formatAudioDuration
import se.synenia.media.reader.base.generic.extension.formatSecondsShort
import se.synenia.media.reader.databinding.AudioPlayerMaxiBinding
import se.synenia.media.reader.drawable.TopBottomGradientTransformation
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.min

class AudioMaxiPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MotionLayout(context, attrs, defStyleAttr) {
    /**
     * Set in onFinishInflate; calling any listener setter or updatePlayerModel before inflation
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: AudioPlayerMaxiBinding

    /**
     * Last model given to updatePlayerModel, including inactive ones; its image data is both the
     * previous value for the next cover comparison and the source for redrawing the cover after
     * rotation.
     */
    private var currentModel: AudioPlayerModel? = null

    /**
     * Last orientation seen, recorded at inflation and compared in onConfigurationChanged; while
     * null, getTransitionAndState treats it as portrait.
     */
    var orientation: Int? = null

    private lateinit var queueAdapter: AudioQueueAdapter

    /**
     * Colour of the span that highlights the duration suffix in the subtitle.
     */
    @ColorInt
    private val maximizedForegroundColor: Int = Color.WHITE

    var onClearQueueItemsClickedListener: (() -> Unit)? = null

    /**
     * Built during construction; null if the drawable cannot be loaded, in which case Glide and
     * the fallback path show no placeholder.
     */
    private var placeholderDrawableMaxi = buildPlaceholderDrawableMaxi()

    /**
     * One instance shared by the seek bar and updatePlayerModel, which reads isDragging to avoid
     * moving the thumb under the user's finger.
     */
    private val seekListener = SeekBarListener()

    var onQueueItemClickedListener: ((queueItemId: Long) -> Unit)? = null

    var onQueueItemSwipedToDismissListener: ((queueItemId: Long) -> Unit)? = null

    private val coverGradientTransformation by lazy { TopBottomGradientTransformation() }

    /**
     * Evaluated once on the first cover load and never refreshed; it casts context to Activity, so
     * the view must be inflated with an Activity context.
     */
    private val coverWidthMax by lazy { getCoverImageMaxSize() }

    fun setAudioPlayerMaxiCloseClickListener(function: () -> Unit) {
        // The view collapses itself before the callback runs, and the callback runs whether or not
        // it was expanded.
        binding.audioPlayerMaxiCloseButton.setOnClickListener {
            if (isExpanded()) {
                transitionToStart()
            }
            function()
        }
    }

    fun setOnControlButtonClickListener(function: () -> Unit) {
        binding.audioControls.controlButton.setOnClickListener { function() }
    }

    fun setOnSkipBackClicked(skipBackListener: () -> Unit) {
        binding.audioControls.audioPlayerMaxiSkipBack.setOnClickListener { skipBackListener() }
    }

    fun setOnSkipForwardClicked(skipForwardListener: () -> Unit) {
        binding.audioControls.audioPlayerMaxiSkipForward.setOnClickListener { skipForwardListener() }
    }

    fun setOnPreviousClicked(onPreviousListener: () -> Unit) {
        binding.audioControls.audioPlayerMaxiPrevious.setOnClickListener { onPreviousListener() }
    }

    fun setOnNextClicked(onNextListener: () -> Unit) {
        binding.audioControls.audioPlayerMaxiNext.setOnClickListener { onNextListener() }
    }

    fun setOnSeekToListener(seekToListener: (Int) -> Unit) {
        // The lambda is called only when the user releases the thumb, with the final progress, not
        // on each drag step.
        seekListener.userProgressChangeListener = seekToListener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as parent attaches the inflated views directly into this MotionLayout; the
        // steps below depend on binding being set here.
        binding = AudioPlayerMaxiBinding.inflate(LayoutInflater.from(context), this)
        binding.audioControls.audioPlayerSeekbar.setOnSeekBarChangeListener(seekListener)

        binding.removeAllButton.setOnClickListener {
            onClearQueueItemsClickedListener?.invoke()
        }

        orientation = resources.configuration.orientation

        setupQueueList()
    }

    override fun onAttachedToWindow() {
        // The scene is loaded before super so the transition and state can be set first;
        // expanded=false means portrait starts collapsed, while landscape always starts at
        // expanded_landscape.
        loadLayoutDescription(R.xml.audio_player_maxi_scene)

        val (transition, state) = getTransitionAndState(false)

        setTransition(transition)
        jumpToState(state)

        super.onAttachedToWindow()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        // Only a real orientation change is handled; other configuration changes leave the state
        // untouched.
        if (orientation != newConfig?.orientation) {
            orientation = newConfig?.orientation

            // isExpanded is read before the jump, so an expanded portrait view stays expanded;
            // since only expanded_portrait counts, rotating from landscape to portrait lands in
            // collapsed_portrait.
            val (transition, state) = getTransitionAndState(isExpanded())

            setTransition(transition)
            jumpToState(state)

            // Runs after jumpToState because updateTextGravity reads the new currentState.
            updateTextGravity()

            currentModel?.imageData?.let {
                // A null previous value forces a reload, so the gradient-or-crop choice matches
                // the new orientation.
                updateCoverImage(coverImageData = it, previousCoverImageData = null)
            }
        }
    }

    /**
     * Returns a transition id paired with a state id; for example landscape gives
     * (expand_landscape, expanded_landscape) whatever expanded is, and portrait with
     * expanded=false gives (expand_portrait, collapsed_portrait).
     */
    private fun getTransitionAndState(expanded: Boolean) = when (orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> R.id.expand_landscape to R.id.expanded_landscape
        else -> when (expanded) {
            true -> R.id.expand_portrait to R.id.expanded_portrait
            else -> R.id.expand_portrait to R.id.collapsed_portrait
        }
    }

    private fun isExpanded(): Boolean = currentState.isExpanded()

    private fun isLandscape(): Boolean = currentState.isStateLandscape()

    private fun isPortrait(): Boolean = currentState.isStatePortrait()

    private fun updateTextGravity() {
        // Titles are centred horizontally in landscape and start-aligned in portrait, always
        // centred vertically.
        val direction = if (isLandscape()) Gravity.CENTER_HORIZONTAL else Gravity.START
        val gravity = Gravity.CENTER_VERTICAL or direction

        binding.audioControls.audioPlayerTitle.gravity = gravity
        binding.audioControls.audioPlayerSubtitle.gravity = gravity
    }

    /**
     * Collapses an expanded view but returns false in every case.
     */
    fun onBackPressed(): Boolean {
        if (isExpanded()) {
            transitionToStart()
        }

        return false
    }

    fun updatePlayerModel(model: AudioPlayerModel) {
        val previousModel = currentModel
        val previousImageData = previousModel?.imageData

        currentModel = model

        // An inactive player state changes no views; only currentModel is replaced.
        if (model.playerState.isActive) {
            binding.audioControls.controlButton.isActivated = model.playerState.isPlaying
            // While loading, the spinner takes the button's place; isInvisible keeps both views'
            // layout space so nothing shifts.
            binding.audioControls.controlButton.isInvisible = model.playerState.isLoading
            binding.audioControls.audioControlsLoadingView.isInvisible = !model.playerState.isLoading

            model.title.run {
                if (this != binding.audioControls.audioPlayerTitle.text) {
                    binding.audioControls.audioPlayerTitle.text = model.title
                }
            }

            // A null image here leaves the current cover as is; a non-null one reloads only if it
            // differs from the previous model's image.
            model.imageData?.let { imageData ->
                updateCoverImage(coverImageData = imageData, previousCoverImageData = previousImageData)
            }

            updateSubtitle(
                model,
                binding.audioControls.audioPlayerSubtitle
            )

            model.duration.let { duration ->
                if (duration != binding.audioControls.audioPlayerSeekbar.max) {
                    // A null duration sets the maximum to 0.
                    binding.audioControls.audioPlayerSeekbar.max = duration ?: 0
                }
            }

            // Model positions are ignored while the user drags, otherwise each update would pull
            // the thumb back to the playing position.
            if (!seekListener.isDragging) {
                model.position.let { position ->
                    if (position != binding.audioControls.audioPlayerSeekbar.progress) {
                        binding.audioControls.audioPlayerSeekbar.progress = position ?: 0
                    }
                }
            }

            // Example: going from 3 to 20 items (difference 17) scrolls to the top once the diff
            // is applied; a difference of exactly 10 keeps the scroll position.
            if (wasBatchQueueChange(model.queueItems)) {
                // Return to the top of the list after a large change of the queue
                queueAdapter.submitList(model.queueItems) {
                    binding.audioQueueList.scrollToPosition(0)
                }
            } else {
                queueAdapter.submitList(model.queueItems)
            }
            binding.emptyView.isVisible = model.queueItems.isEmpty()
            binding.removeAllButton.isGone = model.queueItems.isEmpty()


            binding.audioControls.audioPlayerMaxiNext.apply {
                // Unavailable next or previous buttons are tinted grey and made unclickable rather
                // than hidden.
                setDrawableEnabledState(this.drawable, model.nextItemAvailable)
                isClickable = model.nextItemAvailable
            }

            binding.audioControls.audioPlayerMaxiPrevious.apply {
                setDrawableEnabledState(this.drawable, model.previousItemAvailable)
                isClickable = model.previousItemAvailable
            }
        }
    }

    /**
     * Compares against the list the adapter holds before the new submitList call.
     */
    private fun wasBatchQueueChange(queueItems: List<AudioQueueItemModel>)
            = abs(queueAdapter.currentList.size - queueItems.size) > 10

    private fun setDrawableEnabledState(drawable: Drawable?, isEnabled: Boolean) {
        // A null filter restores the icon's own colours; SRC_IN paints the icon's shape grey,
        // using BlendModeColorFilter on API 29 and later and PorterDuffColorFilter before that.
        drawable?.colorFilter = when {
            isEnabled -> null
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN)
            else -> BlendModeColorFilter(Color.LTGRAY, BlendMode.SRC_IN)
        }
    }

    private fun setupQueueList() {
        val layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
            reverseLayout = false
        }

        // The listener property is read at click time, so it can be assigned after setup.
        queueAdapter = AudioQueueAdapter { queueItemId: Long ->
            onQueueItemClickedListener?.invoke(queueItemId)
        }

        binding.audioQueueList.run {
            this.layoutManager = layoutManager
            adapter = queueAdapter
        }

        addSwipeToRemoveItemTouchHelper(binding.audioQueueList, queueAdapter)
    }

    private fun addSwipeToRemoveItemTouchHelper(recyclerView: RecyclerView, adapter: AudioQueueAdapter) {
        // Maps the swiped adapter position to a queue item id; the adapter list itself changes
        // only when updatePlayerModel submits a new queue.
        val simpleItemTouchCallback =
            SwipeToDismissItemTouchHelperCallback(context) { swipedViewPosition ->
                onQueueItemSwipedToDismissListener?.invoke(adapter.queueItemIdForItemPosition(swipedViewPosition))
            }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun buildPlaceholderDrawableMaxi(): Drawable? {
        val maxSize = context.resources.getDimensionPixelSize(R.dimen.audio_player_maxi_cover_placeholder_size)
        val resId = R.drawable.ic_audio_headphones
        // FixedSizeDrawable keeps the icon at the dimension size instead of stretching it to the
        // image view.
        return ContextCompat.getDrawable(context, resId)?.let { drawable ->
            FixedSizeDrawable(drawable, maxSize, maxSize)
        }
    }

    private fun getCoverImageMaxSize(): Int {
        val windowMetrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(context as Activity)
        val bounds = windowMetrics.bounds
        // Smaller side of the current window, e.g. 1080 for a 1080 x 2400 window, used as a square
        // Glide size override.
        return min(bounds.width(), bounds.height())
    }

    private fun updateSubtitle(
        model: AudioPlayerModel,
        view: TextView,
    ) {
        // First configured locale, falling back to the default, so uppercasing follows the UI
        // language.
        val locale = ConfigurationCompat.getLocales(resources.configuration)[0] ?: Locale.getDefault()
        var start = -1
        var end = -1
        val subtitleText = buildString {
            var separator = ""
            // The separator is added only between present parts; with prefix and duration both
            // absent, a suffix "new" yields "NEW" with start 0 and end 3.
            if (model.maximizedStateSubtitle.durationPrefix.isNotBlank()) {
                separator = " / "
                append(model.maximizedStateSubtitle.durationPrefix)
            }
            model.duration?.let { duration ->
                append(formatAudioDuration(duration, context, separatingWhitespace = separator))
                separator = " / "
            }
            if (model.maximizedStateSubtitle.durationSuffix.isNotBlank()) {
                append(separator)
                // start and end mark only the suffix, so only it gets the highlight span.
                start = length
                append(model.maximizedStateSubtitle.durationSuffix)
                end = length
            }
        }.uppercase(locale)


        // Skips the rewrite when the shown text already matches, which happens on most periodic
        // model updates.
        if (view.text?.toString() == subtitleText) {
            return
        }

        // start stays -1 when there is no suffix, so plain text is shown without a span.
        val textToShow = if (start >= 0 && start <= end) {
            subtitleText.toSpannable().apply {
                setSpan(
                    ForegroundColorSpan(maximizedForegroundColor),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE,
                )
            }
        } else {
            subtitleText
        }

        view.text = textToShow
    }

    private fun loadCoverImageWithGradient(
        coverImageData: ImageData,
        includeGradient: Boolean = isPortrait()
    ) {
        val glideRequest = Glide.with(context)

        // Build the initial Glide request based on image data type
        val baseRequest = when (coverImageData) {
            is ImageUrl -> {
                glideRequest.load(coverImageData.url)
            }
            is PrenlyImage -> {
                glideRequest.load(coverImageData.issueMedia)
            }
        }

        // Apply placeholder and target size
        val imageRequest = baseRequest
            .dontAnimate()
            .placeholder(placeholderDrawableMaxi)
            .override(coverWidthMax, coverWidthMax)

        // Fit the image inside and add the gradient if requested, otherwise crop it
        val finalRequest = if (includeGradient) {
            // Portrait fits the whole image and overlays the top-bottom gradient; landscape crops
            // the image to fill the view.
            imageRequest.centerInside().transform(coverGradientTransformation)
        } else {
            imageRequest.centerCrop()
        }

        // Load the final image
        finalRequest.into(binding.audioPlayerCoverImage)
    }

    private fun updateCoverImage(
        coverImageData: ImageData?,
        previousCoverImageData: ImageData? = coverImageData,
    ) {
        coverImageData?.let {
            if (coverImageData != previousCoverImageData) {
                loadCoverImageWithGradient(coverImageData = coverImageData)
            }
        } ?: binding.audioPlayerCoverImage.setImageDrawable(placeholderDrawableMaxi)
    }

    /**
     * Inner so it can write the position and remaining-time labels through the outer binding.
     */
    inner class SeekBarListener : SeekBar.OnSeekBarChangeListener {
        var userProgressChangeListener: ((Int) -> Unit)? = null

        private val _isDragging = AtomicBoolean(false)
        val isDragging: Boolean
            get() = _isDragging.get()

        override fun onStartTrackingTouch(seekbar: SeekBar?) {
            _isDragging.set(true)
        }

        /**
         * Runs for both user and programmatic changes; with max 300 and progress 120 the labels
         * show 120 and minus 180 seconds, both short-formatted.
         */
        override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
            binding.audioControls.audioPlayerMaxiPosition.text = progress.formatSecondsShort()
            binding.audioControls.audioPlayerMaxiRemaining.text = "-${(seekbar?.max ?: 0).minus(progress).formatSecondsShort()}"
        }

        override fun onStopTrackingTouch(seekbar: SeekBar?) {
            // Dragging is cleared before seeking so the next model update can move the thumb
            // again.
            _isDragging.set(false)
            userProgressChangeListener?.invoke(seekbar?.progress ?: 0)
        }
    }

    /**
     * Motion state ids mapped to orientation and expansion; collapsed_landscape counts as
     * landscape even though getTransitionAndState never selects it.
     */
    companion object {
        private fun Int.isExpanded(): Boolean =
            this == R.id.expanded_portrait

        private fun Int.isStateLandscape(): Boolean =
            this == R.id.expanded_landscape || this == R.id.collapsed_landscape

        private fun Int.isStatePortrait(): Boolean =
            this == R.id.collapsed_portrait || this == R.id.expanded_portrait
    }
}
