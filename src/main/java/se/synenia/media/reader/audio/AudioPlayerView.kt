/*
 * Shows an audio player as a mini bar with an expandable maximized panel, and keeps both in step
 * with the latest AudioPlayerModel. updatePlayerModel is the main entry point. An active state
 * shows the view and pushes the model to the mini views and to playerMaxi, while an inactive state
 * hides the view and collapses the panel. A click on the mini background fades and slides
 * playerMaxi in over 500 ms while driving a StatusBarColorAnimator fraction, and close or back
 * reverses it. The binding exists only after onFinishInflate, so every setter and
 * updatePlayerModel must be called after inflation. Colors from init or applyThemeColor feed the
 * placeholder, the rounded background and the status bar animator's second color.
 */
package se.synenia.media.reader.audio

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.android.material.shape.ShapeAppearanceModel
import java.util.Locale
import se.synenia.media.reader.R
import se.synenia.media.reader.audio.AudioPlayerView.AudioPlayerViewState.MAXIMIZED
import se.synenia.media.reader.audio.AudioPlayerView.AudioPlayerViewState.MINIMIZED
import se.synenia.media.reader.base.generic.extension.toResolvedColor
import se.synenia.media.reader.base.ui.animation.StatusBarColorAnimator
import se.synenia.media.reader.databinding.AudioPlayerBinding
import com.bumptech.glide.request.target.FixedSizeDrawable

/**
 * The constructor never touches the binding; child views are inflated in onFinishInflate, so the
 * view must come from XML inflation (or have onFinishInflate run) before any public method that
 * uses binding.
 */
class AudioPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned once in onFinishInflate; any earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: AudioPlayerBinding

    /**
     * Only read to get the previous model's imageData, so an unchanged cover is not reloaded.
     */
    private var currentModel: AudioPlayerModel? = null

    /**
     * Has no initializer, so init must assign it before buildPlaceholderDrawableMini reads it;
     * applyThemeColor replaces it later.
     */
    @Suppress("JoinDeclarationAndAssignment")
    private var currentForegroundColor: Int

    @Suppress("JoinDeclarationAndAssignment")
    private var currentBackgroundColor: Int

    /**
     * Flipped at the start of animateHide/animateAppear, not when the animation ends; resetUiState
     * uses it to decide whether to bring the view back.
     */
    var isHiddenByAnimation = false
    /**
     * Tinted with currentForegroundColor, so it is rebuilt whenever that color changes.
     */
    private var placeholderDrawableMini: Drawable? = null
    /**
     * Null until the first active model sets a color; animateMaximizedPlayer animates its
     * currentFraction between 0 and 1.
     */
    private var statusBarColorAnimator: StatusBarColorAnimator? = null

    /**
     * Lazy because property initializers run in declaration order before init; an eager build here
     * would read currentBackgroundColor before init assigns it.
     */
    private val backgroundDrawable: MaterialShapeDrawable by lazy { buildBackgroundDrawable() }
    private val maxiElevation: Float by lazy {
        resources.getDimensionPixelOffset(R.dimen.audio_player_maxi_elevation).toFloat()
    }

    /**
     * Holds the last orientation, set in onFinishInflate and onConfigurationChanged.
     */
    var orientation: Int? = null

    /**
     * Changed only in the onAnimationEnd of animateMaximizedPlayer, so during a 500 ms transition
     * it still holds the old state; onBackPressed during a maximize animation sees MINIMIZED and
     * returns false.
     */
    var currentViewState = MINIMIZED

    /**
     * Set to true if this view has bottom bar. Some clients won't have a bottom bar therefore this value should be set to false
     */
    private var extraBottomMargin = false

    init {
        currentForegroundColor =
            R.color.normal_theme_mini_audio_player_foreground.toResolvedColor(context)
        currentBackgroundColor =
            R.color.normal_theme_mini_audio_player_background.toResolvedColor(context)
        // Must follow the foreground color assignment above, because the placeholder is tinted
        // with it.
        @Suppress("LeakingThis")
        placeholderDrawableMini = buildPlaceholderDrawableMini()

        // Without a style attribute or default style, extra_bottom_margin comes only from the XML
        // attributes or the theme, and defaults to false; recycle runs even if reading throws.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.AudioPlayerView,
            0,
            0
        )
        try {
            extraBottomMargin =
                typedArray.getBoolean(R.styleable.AudioPlayerView_extra_bottom_margin, false)
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * The fill uses the background color at first access; later changes reach the drawable only
     * through setFillColor in applyThemeColor.
     */
    private fun buildBackgroundDrawable(): MaterialShapeDrawable {
        val cornerRadius =
            resources.getDimensionPixelSize(R.dimen.audio_player_mini_background_corner_radius)
                .toFloat()
        return MaterialShapeDrawable(
            ShapeAppearanceModel.builder()
                .setAllCorners(RoundedCornerTreatment())
                .setAllCornerSizes(cornerRadius)
                .build()
        ).also { setFillColor(it, currentBackgroundColor) }
    }

    /**
     * mutate() keeps the tint from spreading to other users of the same headphones drawable. The
     * result is wrapped at a fixed square size taken from the maxi placeholder dimension, and is
     * null if the resource can't be loaded.
     */
    private fun buildPlaceholderDrawableMini(): Drawable? {
        val imageViewSize =
            context.resources.getDimensionPixelSize(R.dimen.audio_player_maxi_cover_placeholder_size)
        return ContextCompat.getDrawable(context, R.drawable.ic_audio_headphones)?.mutate()?.apply {
            setTint(currentForegroundColor)
        }?.run { FixedSizeDrawable(this, imageViewSize, imageViewSize) }
    }

    /**
     * The when picks the Glide load source per ImageData subtype. The same placeholder shows while
     * loading and on failure, and dontAnimate skips Glide's crossfade.
     */
    private fun loadCoverImage(imageData: ImageData) {
        val request = Glide.with(context)
        when (imageData) {
            is ImageData.ImageUrl -> request.load(imageData.url)
            is ImageData.PrenlyImage -> request.load(imageData.issueMedia)
        }
            .dontAnimate()
            .placeholder(placeholderDrawableMini)
            .centerCrop()
            .error(placeholderDrawableMini)
            .into(binding.playerMini.audioPlayerCoverImage)
    }

    private fun setFillColor(materialShapeDrawable: MaterialShapeDrawable, @ColorInt color: Int) {
        materialShapeDrawable.fillColor = ColorStateList.valueOf(color)
    }

    /**
     * An empty timeRemaining clears the text. Otherwise, for example, "12:30" with suffix "min
     * left" becomes "- 12:30 / MIN LEFT", upper-cased with the configuration's first locale or the
     * default locale.
     */
    private fun updateSubtitle(
        audioSessionModel: AudioPlayerModel,
        subtitleTextView: TextView
    ) {
        val currentLocale =
            ConfigurationCompat.getLocales(resources.configuration)[0] ?: Locale.getDefault()
        val newSubtitle =
            if (audioSessionModel.timeRemaining.isEmpty()) {
                ""
            } else {
                "- ${audioSessionModel.timeRemaining} / ${audioSessionModel.miniPlayerSubtitleTimeRemainingSuffix}"
                    .uppercase(currentLocale)
            }
        // Skips the setter when the text would not change.
        if (subtitleTextView.text?.toString() == newSubtitle) return
        subtitleTextView.text = newSubtitle
    }

    data class AudioPlayerModel(
        val currentlyPlayingMediaId: String?,
        val playerState: PlayerState,
        val title: String,
        val miniPlayerSubtitleTimeRemainingSuffix: String,
        val maximizedStateSubtitle: MaximizedStateSubtitle,
        val timeRemaining: String,
        val imageData: ImageData?,
        val duration: Int? = null,
        val position: Int? = null,
        val statusBarColor: Int? = null,
        val queueItems: List<AudioQueueItemModel>,
        val previousItemAvailable: Boolean,
        val nextItemAvailable: Boolean
    ) {
        data class MaximizedStateSubtitle(
            val durationPrefix: String,
            val durationSuffix: String
        )

        /**
         * isActive decides whether updatePlayerModel shows or hides the whole view. Loading,
         * Playing and Error are always active, so only Idle can be inactive, through its flag.
         */
        sealed class PlayerState(open val isActive: Boolean) {
            data class Idle(override val isActive: Boolean) : PlayerState(isActive)
            data object Loading : PlayerState(true)

            data object Playing : PlayerState(true)

            data object Error : PlayerState(true)

            val isPlaying: Boolean
                get() = this is Playing

            val isLoading: Boolean
                get() = this is Loading

            val isError: Boolean
                get() = this is Error
        }
    }

    data class AudioQueueItemModel(
        val queueId: Long,
        val mediaId: String,
        val title: String,
        val subtitle: String,
        val thumbnail: ImageData?
    )

    enum class AudioPlayerViewState {
        MAXIMIZED,
        MINIMIZED
    }

    fun setClearQueueListener(listener: () -> Unit) {
        binding.playerMaxi.onClearQueueItemsClickedListener = listener
    }

    fun setOnCloseButtonClicked(closeButtonClicked: () -> Unit) {
        binding.playerMini.audioCloseButton.setOnClickListener {
            closeButtonClicked()
        }
    }

    /**
     * A mini click swaps the button for the loading view at once, before the callback runs. The
     * next model resets both from playerState. The maxi player receives the same callback without
     * this swap.
     */
    fun setOnControlButtonClicked(controlButtonClicked: () -> Unit) {
        binding.playerMini.controlButton.setOnClickListener {
            binding.playerMini.controlButton.isVisible = false
            binding.playerMini.audioMiniLoadingView.isVisible = true
            controlButtonClicked()
        }
        binding.playerMaxi.setOnControlButtonClickListener(controlButtonClicked)
    }

    fun setOnNextClicked(onNextListener: () -> Unit) {
        binding.playerMaxi.setOnNextClicked(onNextListener)
    }

    fun setOnPreviousClicked(onPreviousListener: () -> Unit) {
        binding.playerMaxi.setOnPreviousClicked(onPreviousListener)
    }

    fun setOnQueueItemClickedListener(onQueueItemClicked: (Long) -> Unit) {
        binding.playerMaxi.onQueueItemClickedListener = onQueueItemClicked
    }

    fun setOnQueueItemDismissedListener(onDismissListener: (Long) -> Unit) {
        binding.playerMaxi.onQueueItemSwipedToDismissListener = onDismissListener
    }

    fun setOnSeekToListener(seekToListener: (Int) -> Unit) {
        binding.playerMaxi.setOnSeekToListener(seekToListener)
    }

    fun setOnSkipBackClicked(skipBackListener: () -> Unit) {
        binding.playerMaxi.setOnSkipBackClicked(skipBackListener)
    }

    fun setOnSkipForwardClicked(skipForwardListener: () -> Unit) {
        binding.playerMaxi.setOnSkipForwardClicked(skipForwardListener)
    }

    /**
     * For MAXIMIZED, playerMaxi is made visible first so the fade from alpha 0 can be seen, and
     * the status bar fraction follows the alpha. Minimizing leaves playerMaxi visible, at alpha 0
     * and moved down by the root height.
     */
    private fun animateMaximizedPlayer(
        targetState: AudioPlayerViewState
    ) {
        val (alphaStart, alphaEnd) = when (targetState) {
            MAXIMIZED -> 0F to 1F
            MINIMIZED -> 1F to 0F
        }

        val alphaAnimation = ObjectAnimator.ofFloat(
            binding.playerMaxi,
            "alpha",
            alphaStart,
            alphaEnd
        )

        val statusBarColorAnimation = ObjectAnimator.ofFloat(
            statusBarColorAnimator,
            "currentFraction", alphaStart, alphaEnd
        )
        if (targetState == MAXIMIZED) {
            binding.playerMaxi.isVisible = true
        }
        val slideAnimation = createSlideAnimator(targetState, binding.playerMaxi)

        AnimatorSet().also {
            it.playTogether(alphaAnimation, slideAnimation, statusBarColorAnimation)
            it.addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) = Unit
                    override fun onAnimationCancel(animation: Animator) = Unit
                    override fun onAnimationRepeat(animation: Animator) = Unit
                    override fun onAnimationEnd(animation: Animator) {
                        currentViewState = targetState
                    }
                }
            )
            it.duration = 500
        }.start()
    }

    /**
     * Jumps the status bar color straight to its end value without animating.
     */
    private fun completeTransitionToMaximized() {
        statusBarColorAnimator?.currentFraction = 1f
    }

    private fun completeTransitionToMinimized() {
        statusBarColorAnimator?.currentFraction = 0f
    }

    /**
     * Uses the root height at call time. For example, with a height of 1200 px, maximizing slides
     * translationY from 1200 to 0, and minimizing slides it from 0 to 1200.
     */
    private fun createSlideAnimator(
        targetState: AudioPlayerViewState,
        audioPlayerMaxi: AudioMaxiPlayerView
    ): ObjectAnimator {
        val (translationYStart, translationYEnd) = when (targetState) {
            MAXIMIZED -> binding.root.height.toFloat() to 0F
            MINIMIZED -> 0F to binding.root.height.toFloat()
        }

        return ObjectAnimator.ofFloat(audioPlayerMaxi, "translationY", translationYStart, translationYEnd)
    }

    /**
     * isActivated follows isPlaying. While Loading, the control button is gone and the spinner
     * shows; any other state reverses both. The title is set only when it differs.
     */
    private fun setModelOnMiniPlayer(
        model: AudioPlayerModel,
        oldImageData: ImageData?
    ) {
        binding.playerMini.controlButton.isActivated = model.playerState.isPlaying
        binding.playerMini.controlButton.isGone = model.playerState.isLoading
        binding.playerMini.audioMiniLoadingView.isVisible = model.playerState.isLoading

        if (model.title != binding.playerMini.audioPlayerTitle.text) {
            binding.playerMini.audioPlayerTitle.text = model.title
        }
        updateCoverImage(model, oldImageData)
        updateSubtitle(model, binding.playerMini.audioPlayerSubtitle)
        // The model's status bar color wins; otherwise the current window color becomes the
        // animator's origin.
        val newColor =
            model.statusBarColor ?: StatusBarColorAnimator.getCurrentStatusBarColor(context)
        updateStatusBarColorAnimator(newColor)
    }

    /**
     * A null new image shows the placeholder immediately, an equal one does nothing, and a
     * different one starts a Glide load.
     */
    private fun updateCoverImage(
        audioSessionModel: AudioPlayerModel?,
        oldImageData: ImageData? = audioSessionModel?.imageData
    ) {
        val newImageData = audioSessionModel?.imageData
        if (newImageData != null) {
            if (newImageData != oldImageData) {
                loadCoverImage(newImageData)
            }
        } else {
            binding.playerMini.audioPlayerCoverImage.setImageDrawable(placeholderDrawableMini)
        }
    }

    /**
     * Keeps the existing animator, and its current fraction, when the origin color is unchanged.
     * Otherwise it builds a new one from that origin to currentBackgroundColor, or null when no
     * color is given.
     */
    private fun updateStatusBarColorAnimator(currentColor: Int?) {
        if (statusBarColorAnimator?.originColor == currentColor) return

        statusBarColorAnimator = currentColor?.let {
            StatusBarColorAnimator.ofArgb(context, it, currentBackgroundColor)
        }
    }

    /**
     * Does nothing while maximized. Otherwise it slides the whole view up from its own height
     * while fading it in over 500 ms.
     */
    fun animateAppear() {
        if (currentViewState == MAXIMIZED) return
        val alphaAnimation =
            ObjectAnimator.ofFloat(this, "alpha", 0F, 1F)
        val translationYAnimation = ObjectAnimator.ofFloat(
            this,
            "translationY",
            height.toFloat(),
            0F
        )
        AnimatorSet().apply {
            playTogether(alphaAnimation, translationYAnimation)
            duration = 500
        }.start()
        isHiddenByAnimation = false
    }

    /**
     * The mirror of animateAppear, moving the view down by its height and fading it out. It is
     * also skipped while maximized.
     */
    fun animateHide() {
        if (currentViewState == MAXIMIZED) return
        val alphaAnimation =
            ObjectAnimator.ofFloat(this, "alpha", 1F, 0F)
        val translationYAnimation = ObjectAnimator.ofFloat(
            this,
            "translationY",
            0F,
            height.toFloat()
        )
        AnimatorSet().apply {
            playTogether(alphaAnimation, translationYAnimation)
            duration = 500
        }.start()
        isHiddenByAnimation = true
    }

    /**
     * Takes color resource ids, not color values. The new placeholder only shows on the next cover
     * update, and the status bar animator keeps its old target color.
     */
    fun applyThemeColor(
        @ColorRes backgroundColor: Int,
        @ColorRes foregroundColor: Int
    ) {
        currentForegroundColor = foregroundColor.toResolvedColor(context)
        currentBackgroundColor = backgroundColor.toResolvedColor(context)

        placeholderDrawableMini = buildPlaceholderDrawableMini()
        setFillColor(backgroundDrawable, currentBackgroundColor)
        binding.playerMini.audioPlayerTitle.setTextColor(currentForegroundColor)
        binding.playerMini.audioPlayerSubtitle.setTextColor(currentForegroundColor)
        binding.playerMini.audioCloseButton.setColorFilter(
            currentForegroundColor,
            PorterDuff.Mode.SRC_IN
        )
        binding.playerMini.controlButton.setColorFilter(
            currentForegroundColor,
            PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Call this in [Activity.onBackPressed] before calling super to support the correct animation on back press. This will return
     * false if no actions should be made by the activity.
     */
    fun onBackPressed(): Boolean {
        // The maxi player is always told first, whatever the current state.
        binding.playerMaxi.onBackPressed()
        if (currentViewState != MINIMIZED) {
            animateMaximizedPlayer(MINIMIZED)
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        val orientation: Int? = newConfig?.orientation
        if (this.orientation != orientation) {
            this.orientation = orientation
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Raises the whole view above its siblings by the maxi elevation.
        this.translationZ = maxiElevation
        binding = AudioPlayerBinding.inflate(
            LayoutInflater.from(context),
            this
        )

        // Without a bottom bar, the mini player's bottom guideline gets a different end offset;
        // setting layoutParams again makes the change take effect.
        if (!extraBottomMargin) {
            findViewById<View>(R.id.audio_player_mini_bottom_guide)
                .let { bottomGuide ->
                    (bottomGuide.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                        guideEnd =
                            resources.getDimensionPixelSize(R.dimen.audio_player_mini_margin_bottom_no_bottom_bar)
                        bottomGuide.layoutParams = this
                    }
                }
        }
        binding.playerMini.audioPlayerBackground.background = backgroundDrawable

        // Close on the maxi panel and a tap on the mini background are the two user paths between
        // the states.
        binding.playerMaxi.setAudioPlayerMaxiCloseClickListener {
            animateMaximizedPlayer(MINIMIZED)
        }

        orientation = resources.configuration.orientation
        binding.playerMini.audioPlayerBackground.setOnClickListener { animateMaximizedPlayer(MAXIMIZED) }
    }

    fun resetUiState() {
        // Only undoes a hide made by animateHide; a view hidden by an inactive model stays hidden.
        if (isHiddenByAnimation) {
            animateAppear()
        }
    }

    fun updatePlayerModel(model: AudioPlayerModel) {

        // Taken before currentModel is overwritten, so the cover loads only when the image data
        // changed.
        val oldImageData = currentModel?.imageData
        currentModel = model

        // Each active update refreshes both players; inactive states skip the mini and maxi
        // updates entirely.
        if (model.playerState.isActive) {
            this.isVisible = true
            setModelOnMiniPlayer(model, oldImageData)
            binding.playerMaxi.updatePlayerModel(model)
        } else {
            this.isVisible = false
            // The view is already hidden, so the minimize animation cannot be seen. The status bar
            // fraction is set to 0 right away, and currentViewState becomes MINIMIZED only after
            // 500 ms.
            if (currentViewState == MAXIMIZED) {
                animateMaximizedPlayer(MINIMIZED)
                completeTransitionToMinimized()
            }
        }
    }
}
