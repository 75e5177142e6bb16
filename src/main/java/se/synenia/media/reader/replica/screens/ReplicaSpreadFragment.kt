/*
 * Shows one ReplicaItem, found again from its issue, class name and index in the arguments once
 * the view model's state first becomes Loaded. It then pans to the edge named in the arguments.
 * Each page goes into a ReplicaPageView, the first child of the leftPage or rightPage container.
 * Media listeners and search-box containers are collected as pages are shown and are released in
 * onDestroyView. The callback is set by the host through setCallback. Without it, page views get
 * no root layout or touch dispatcher, article taps go nowhere, and the pager is not locked while
 * zoomed.
 */
package se.synenia.media.reader.replica.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import se.synenia.media.reader.databinding.FragmentReplicaSpreadBinding
import se.synenia.media.reader.replica.ReplicaPageView
import se.synenia.media.reader.replica.SearchBoxContainer
import se.synenia.media.reader.replica.interstitials.InterstitialAdViewModel
import se.synenia.media.reader.replica.interstitials.loadInterstitialAdWithConsent
import se.synenia.media.reader.replica.interstitials.setupInterstitialView
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState
import se.synenia.media.reader.replica.screens.state.getReplicaScreenMode
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.touch_dispatcher.TouchEventDispatcher
import se.synenia.media.reader.widget.MagicLayout
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media
import se.synenia.prenly.domain.model.ReplicaPage

/**
 * One item of the replica pager: a page, a spread (its left and right page side by side) or an
 * interstitial ad. Pages are drawn as their files arrive, the search hits of the screen are shown
 * on their page, and a tap on an article box opens the article through the callback. A pinch
 * zooms the whole item; while zoomed, the pager does not turn pages.
 */
class ReplicaSpreadFragment : Fragment() {
    /**
     * Passed by name in the arguments and read back as a string.
     */
    enum class ScrollPos { LEFT, RIGHT }

    interface Callback {
        fun getReplicaLayout(): MagicLayout
        fun getTouchEventDispatcher(): TouchEventDispatcher
        fun getViewPager(): ViewPager2
        fun onArticleClick(issueId: IssueIdentifier, articleId: Int, subArticleId: Int?)
    }

    /**
     * Stays null until setCallback is called. Every use goes through a safe call, so a missing
     * callback only drops what it provides.
     */
    private var callback: Callback? = null
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: FragmentReplicaSpreadBinding? = null
    private val viewModel: ReplicaViewModel by activityViewModel()
    private val interstitialAdViewModel: InterstitialAdViewModel by activityViewModel()
    /**
     * Kept so onDestroyView can take their results off the replica layout.
     */
    private val searchBoxContainers = mutableListOf<SearchBoxContainer>()
    /**
     * Kept so onDestroyView can unregister each of them from IssueDownloadService.
     */
    private val mediaListeners = mutableListOf<IssueDownloadService.MediaDownloadedListener>()

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentReplicaSpreadBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        viewLifecycleOwner.lifecycleScope.launch {
            val state = viewModel.state.filterIsInstance<ReplicaScreenState.Loaded>().first()
            val item = state.replicaItems(requireContext().getReplicaScreenMode()).firstOrNull {
                // The class name is compared too, because a page item, a spread item or an ad item
                // can share the same issue and index.
                it.issueId == args.getParcelable<IssueIdentifier>(ARG_ISSUE) && it.javaClass.name == args.getString(ARG_KIND) && it.index == args.getInt(ARG_INDEX)
            } ?: return@launch
            show(item, state)
            // Any value other than RIGHT, including a missing one, scrolls to the left.
            if (args.getString(ARG_SCROLL_POS) == ScrollPos.RIGHT.name) scrollToRight() else scrollToLeft()
        }
    }

    private fun show(item: ReplicaItem, state: ReplicaScreenState.Loaded) {
        val binding = binding ?: return
        when (item) {
            is ReplicaPageItem -> {
                // A single page is centred in the left container, and the right container is
                // hidden.
                showPage(binding.leftPage, item.issueId, item.page, state, 0, Gravity.CENTER)
                binding.rightPage.isVisible = false
            }
            is ReplicaSpreadItem -> {
                // The left page is pushed toward the end and the right page toward the start, so
                // the two meet in the middle. A spread missing one side leaves that container
                // empty. The index, 0 or 1, tells the media listener which side it serves.
                item.spread.leftPage?.let { showPage(binding.leftPage, item.issueId, it, state, 0, Gravity.CENTER_VERTICAL or Gravity.END) }
                item.spread.rightPage?.let { showPage(binding.rightPage, item.issueId, it, state, 1, Gravity.CENTER_VERTICAL or Gravity.START) }
            }
            is InterstitialItem -> {
                // An ad fills the left container with a WebView. Since that child is not a
                // ReplicaPageView, pageViews returns an empty list for ads.
                val webView = WebView(requireContext())
                binding.leftPage.addView(webView)
                binding.rightPage.isVisible = false
                webView.setupInterstitialView()
                webView.loadInterstitialAdWithConsent(item.adToShowOnPage, interstitialAdViewModel)
            }
            is ReplicaAttachmentItem -> Unit
        }
    }

    private fun showPage(container: ViewGroup, issueId: IssueIdentifier, page: ReplicaPage, state: ReplicaScreenState.Loaded, index: Int, gravity: Int) {
        val binding = binding ?: return
        val pageView = ReplicaPageView(requireContext())
        container.addView(pageView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, gravity))
        // The zoom target is the whole item's root, so a pinch on either page scales both
        // together.
        pageView.zoomTarget = binding.root
        pageView.rootLayout = callback?.getReplicaLayout()
        pageView.touchEventDispatcher = callback?.getTouchEventDispatcher()
        pageView.onArticleClick = { articleId -> callback?.onArticleClick(issueId, articleId, null) }
        // A page without image media gets a null file. Otherwise the file from
        // IssueDownloadService is passed at once, whether or not it has finished downloading.
        pageView.setPage(page, page.imageMedia?.let { IssueDownloadService.mediaFile(issueId, it) })
        // One listener is registered per page shown; onDestroyView removes it.
        val listener = ReplicaSpreadMediaListener(binding, index)
        mediaListeners.add(listener)
        IssueDownloadService.addMediaDownloadedListener(listener)

        // Search boxes are shown only on the page whose issue and page number they belong to.
        val boxes = state.searchBoxes?.takeIf { it.issueIdentifier == issueId && it.pageNumber == page.pageNumber }
        val searchBoxes = boxes?.let { SearchBoxContainer(requireContext(), it.searchBoxes) }
        searchBoxes?.let { searchBoxContainers.add(it) }
        // Swiping the pager works only at zoom 1 or less. At 1.5, for example, a drag pans the
        // zoomed item instead of turning the page.
        pageView.onZoomChanged = { zoom ->
            callback?.getViewPager()?.isUserInputEnabled = zoom <= 1f
            searchBoxes?.onScroll(zoom.toDouble())
        }
        // Boxes are added only once the page view has been laid out, and only when there is a root
        // layout to hold them.
        if (searchBoxes != null && pageView.rootLayout != null) pageView.doOnLayout { searchBoxes.addSearchBoxViewsToLayout(pageView) }
    }

    /**
     * Each container is expected to hold its page view as child 0. A hidden or empty container
     * yields nothing.
     */
    private fun pageViews(): List<ReplicaPageView> =
        listOfNotNull(binding?.leftPage, binding?.rightPage).mapNotNull { it.getChildAt(0) as? ReplicaPageView }

    /** Renders the pages sharp, now that they are in view. */
    fun invalidatePageViews() {
        pageViews().forEach { it.render(true) }
    }

    /** Shows the right edge of the zoomed item. */
    fun scrollToRight() {
        // Only the first page view is asked to pan, by the largest float, to the left.
        pageViews().firstOrNull()?.panBy(-Float.MAX_VALUE, 0f)
    }

    /** Shows the left edge of the zoomed item. */
    fun scrollToLeft() {
        pageViews().firstOrNull()?.panBy(Float.MAX_VALUE, 0f)
    }

    override fun onDestroyView() {
        // Listeners are unregistered before the binding is cleared, because they were created with
        // it.
        mediaListeners.forEach { IssueDownloadService.removeMediaDownloadedListener(it) }
        mediaListeners.clear()
        // Search results sit in the host's replica layout, not in this view, so they must be
        // removed here.
        callback?.getReplicaLayout()?.let { layout -> searchBoxContainers.forEach { it.removeSearchResults(layout) } }
        searchBoxContainers.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_ISSUE = "issue"
        private const val ARG_KIND = "kind"
        private const val ARG_INDEX = "index"
        private const val ARG_SCROLL_POS = "scroll_pos"

        fun newInstance(item: ReplicaItem, scrollPos: ScrollPos) = ReplicaSpreadFragment().apply {
            arguments = bundleOf(ARG_ISSUE to item.issueId, ARG_KIND to item.javaClass.name, ARG_INDEX to item.index, ARG_SCROLL_POS to scrollPos.name)
        }

        /**
         * JvmStatic lets Java code call these without going through Companion.
         */
        @JvmStatic
        fun onLeftPageMediaDownloaded(binding: FragmentReplicaSpreadBinding, media: Media) = onMediaDownloaded(binding.leftPage, media)

        @JvmStatic
        fun onRightPageMediaDownloaded(binding: FragmentReplicaSpreadBinding, media: Media) = onMediaDownloaded(binding.rightPage, media)

        // Called on the download's thread; the page view is reached on the main thread.
        private fun onMediaDownloaded(container: ViewGroup, media: Media) {
            // post runs the block on the container's UI thread. The page view is looked up when
            // the block runs, not when the download ends.
            container.post {
                val pageView = container.getChildAt(0) as? ReplicaPageView
                // Only the page whose image media has the downloaded media's id reacts. Setting
                // its own file again makes it load the file that has now arrived.
                if (pageView?.page?.imageMedia?.getId() == media.getId()) pageView?.setFile(pageView.file)
            }
        }
    }
}
