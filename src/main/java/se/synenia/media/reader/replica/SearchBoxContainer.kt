/*
 * Manages the highlight views drawn over a replica page for search hits. On the first attach it
 * creates a view for each visible box, positions it relative to the page, and fades the views in.
 * After that, zoom changes reported through onScroll fade them out at or above a threshold taken
 * from resources, and back in below it. Two animators share the view list, and searchBoxState
 * records the target state so that repeated calls do not restart a fade in progress.
 * removeSearchResults detaches the views and blocks later re-adding.
 */
package se.synenia.media.reader.replica

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat

import se.synenia.media.reader.R
import se.synenia.media.reader.utils.createSearchBoxView
import se.synenia.media.reader.utils.getRectF
import se.synenia.media.reader.widget.MagicLayoutParams
import se.synenia.prenly.domain.model.archive.ReplicaPageBox

class SearchBoxContainer(
    context: Context,
    searchBoxList: List<ReplicaPageBox>?
) {
    /**
     * Zoom scales at or above this value hide the boxes.
     */
    private val visibilityZoomThreshold =
        ResourcesCompat.getFloat(context.resources, R.dimen.search_box_visibility_zoom_threshold)
    private val searchBoxShowAnimator =
        ValueAnimator
            .ofFloat(0f, 1f)
            .setDuration(SEARCH_BOX_ANIMATION_DURATION).apply {
                addUpdateListener { valueAnimator ->
                    this@SearchBoxContainer.onShowAnimatorUpdate(valueAnimator)
                }
            }
    private val searchBoxHideAnimator =
        ValueAnimator
            .ofFloat(1f, 0f)
            .setDuration(SEARCH_BOX_ANIMATION_DURATION)
            .apply {
                addUpdateListener { valueAnimator ->
                    this@SearchBoxContainer.onHideAnimatorUpdate(valueAnimator)
                }
            }
    /**
     * The caller's list is copied, so later changes to it do not affect the boxes shown here.
     */
    private var searchBoxes: List<ReplicaPageBox> = searchBoxList?.toList() ?: emptyList()
    /**
     * This stays empty until addSearchBoxViewsToLayout runs. Because hasSearchBoxes checks views,
     * not boxes, show, hide and onScroll do nothing before then.
     */
    private var searchBoxViews: List<View> = mutableListOf()
    /**
     * The state starts as UNSET, so the first show or hide request passes its guard either way.
     */
    private var searchBoxState = SearchBoxState.UNSET
    private var hasSearchBoxesBeenShown = false

    /**
     * The state is set before the fade starts, so isSearchBoxesHidden is already true for any call
     * that arrives during the fade.
     */
    private fun animateHideSearchBox() {
        if (!this.isSearchBoxesHidden && this.hasSearchBoxes()) {
            this.searchBoxState = SearchBoxState.HIDDEN
            // Ending the show fade jumps the views to full alpha, so the hide fade starts from a
            // consistent value of 1.
            if (this.searchBoxShowAnimator.isRunning) {
                this.searchBoxShowAnimator.end()
            }
            this.searchBoxHideAnimator.start()
        }
    }

    private fun animateShowSearchBox() {
        if (!this.isSearchBoxesShowing && this.hasSearchBoxes()) {
            this.searchBoxState = SearchBoxState.VISIBLE
            // Ending a running hide fade first sets the views to GONE on its final frame; the show
            // fade then makes them visible again.
            if (this.searchBoxHideAnimator.isRunning) {
                this.searchBoxHideAnimator.end()
            }
            this.searchBoxShowAnimator.start()
        }
    }

    private fun hasSearchBoxes() = this.searchBoxViews.isNotEmpty()

    private val isSearchBoxesHidden
        get() = this.searchBoxHideAnimator.isRunning || this.searchBoxState == SearchBoxState.HIDDEN

    private val isSearchBoxesShowing
        get() = this.searchBoxShowAnimator.isRunning || this.searchBoxState == SearchBoxState.VISIBLE

    /**
     * Frames above zero only lower alpha. The final frame, at 0, sets GONE instead, so the views
     * stop being drawn but keep their last positive alpha until the next show resets it.
     */
    private fun onHideAnimatorUpdate(valueAnimator: ValueAnimator) {
        val alpha = valueAnimator.animatedValue as Float
        for (view in this.searchBoxViews) {
            if (alpha > 0f) {
                view.alpha = alpha
            } else {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Visibility is restored on the first frame, because the views start out GONE or were set GONE
     * by a hide.
     */
    private fun onShowAnimatorUpdate(valueAnimator: ValueAnimator) {
        val alpha = valueAnimator.animatedValue as Float
        for (view in this.searchBoxViews) {
            view.alpha = alpha
            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
            }
        }
    }

    private fun showSearchBoxViews(view: ReplicaPageView, list: List<ReplicaPageBox>) {
        val magicLayout = view.rootLayout
        val boxList = mutableListOf<View>().apply {
            for (box in list) {
                // Boxes for which no view is created are skipped. The !! throws if the page view
                // has no root layout.
                val boxView = view.context.createSearchBoxView(box, magicLayout!!)
                if (boxView != null) {
                    magicLayout.addView(boxView)
                    val layoutParams = boxView.layoutParams as MagicLayoutParams
                    layoutParams.setRelativeTo(view, box.getRectF(1.0, 1.0))
                    boxView.layoutParams = layoutParams
                    // Each view starts fully transparent and GONE; it appears only through the
                    // show animator.
                    boxView.alpha = 0f
                    boxView.visibility = View.GONE
                    this.add(boxView)
                }
            }
        }
        // This replaces the list without removing earlier views from the layout, which is safe
        // only because addSearchBoxViewsToLayout runs this once.
        this.searchBoxViews = boxList
    }

    /**
     * Views are built only once per container. The flag is set even when nothing was created, so a
     * second call never retries.
     */
    fun addSearchBoxViewsToLayout(replicaPageView: ReplicaPageView) {
        if (!this.hasSearchBoxesBeenShown) {
            val filteredList = mutableListOf<ReplicaPageBox>().apply {
                for (box in this@SearchBoxContainer.searchBoxes) {
                    // Boxes not marked visible get no view.
                    if (box.isVisible) {
                        this.add(box)
                    }
                }
            }
            this.showSearchBoxViews(replicaPageView, filteredList)
            this.animateShowSearchBox()
        }
        this.hasSearchBoxesBeenShown = true
    }

    /**
     * With a threshold of 2.0, a zoom of 2.0 hides the boxes and a zoom of 1.9 shows them.
     * Repeated calls in the same range do nothing, because of the state guards.
     */
    fun onScroll(zoomScale: Double) {
        if (this.searchBoxViews.isNotEmpty()) {
            if (zoomScale >= this.visibilityZoomThreshold) {
                this.animateHideSearchBox()
            } else {
                this.animateShowSearchBox()
            }
        }
    }

    /**
     * The flag is set first so that a later addSearchBoxViewsToLayout will not rebuild the views.
     * A fade that is still running afterwards touches nothing, because the view list is now empty.
     */
    fun removeSearchResults(rootLayout: ViewGroup) {
        this.hasSearchBoxesBeenShown = true
        val searchBoxViewsCopy = this.searchBoxViews.toList()
        this.searchBoxes = emptyList()
        this.searchBoxViews = emptyList()
        for (searchBox in searchBoxViewsCopy) {
            rootLayout.removeView(searchBox)
        }
    }

    enum class SearchBoxState {
        UNSET,
        VISIBLE,
        HIDDEN
    }

    companion object {
        /**
         * This duration, in milliseconds, is used for both the fade in and the fade out.
         */
        private const val SEARCH_BOX_ANIMATION_DURATION = 1200L
    }
}
