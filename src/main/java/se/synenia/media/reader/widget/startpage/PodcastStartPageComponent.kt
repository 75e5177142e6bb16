/*
 * Builds a start-page section that lists podcast episodes in a horizontally scrolling grid, with
 * colours and texts taken from the component params. Taps in the list become
 * PodcastComponentAction values sent to the injected view model. Two coroutines on the main thread
 * watch the view model: its state refills the adapter, and its side effects open screens, start a
 * login or show a snackbar. create must run first, since it sets the context, binding and scope;
 * onDestroyView cancels the collectors and clears those references, after which the side-effect
 * handlers return early and do nothing.
 */
package se.synenia.media.reader.widget.startpage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.ArticlesStartPageComponentItemDecoration
import se.synenia.media.reader.base.R
import se.synenia.media.reader.base.generic.extension.nullIfEmpty
import se.synenia.media.reader.databinding.StartPageComponentPodcastBinding
import se.synenia.media.reader.dialog.AuthorizationHostActivity
import se.synenia.media.reader.event.OrientationChangedEvent
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.screens.adapter.PreviewItemAnimator
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsActivity
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsArgs
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeActivity
import se.synenia.media.reader.utils.SnackBarHelper
import se.synenia.media.reader.utils.parsedBackgroundColor
import se.synenia.media.reader.utils.parsedDescriptionTextColor
import se.synenia.media.reader.utils.parsedHeaderTextColor
import se.synenia.media.reader.utils.parsedPlayIconColor
import se.synenia.media.reader.utils.parsedPodcastEpisodeBackgroundColor
import se.synenia.media.reader.utils.parsedPodcastImageBackgroundColor
import se.synenia.media.reader.utils.parsedPodcastsLinkTextColor
import se.synenia.media.reader.utils.parsedQueueIconColor
import se.synenia.media.reader.utils.parsedTextLabelColor
import se.synenia.prenly.domain.model.startpage.PodcastStartPageComponentParams

/**
 * componentId is passed with params in the Initialize action and is not read anywhere else here.
 */
class PodcastStartPageComponent(
    private val componentId: Int,
    private val params: PodcastStartPageComponentParams
) : StartPageProgressComponent(), KoinComponent {
    /**
     * Koin resolves this lazily on first access, which happens in create; whether each component
     * gets its own instance depends on the Koin module definition.
     */
    val viewModel: PodcastStartPageViewModel by inject()
    /**
     * Held only between create and onDestroyView; every side-effect handler checks it for null
     * first.
     */
    private var context: Context? = null
    private var viewBinding: StartPageComponentPodcastBinding? = null

    /**
     * Owns both flow collectors; cancelling it is the only thing that stops them.
     */
    private var coroutineScope: CoroutineScope? = null
    private var job: Job? = null

    override fun shouldAddToScrollView(): Boolean = true

    override fun setupContent() {}

    override fun create(
        context: Context?,
        parent: ViewGroup?,
        startPageView: StartPageView?,
        savedInstanceState: Bundle?,
        keyPrefix: String?
    ): View {
        // A null context also fails this check, and require throws IllegalArgumentException before
        // any action reaches the view model.
        require(context is ViewModelStoreOwner && context is LifecycleOwner) {
            "Context must implement ViewModelStoreOwner and LifecycleOwner"
        }

        // Initialize ViewModel state
        viewModel.onAction(PodcastComponentAction.Initialize(params, componentId))

        // attachToParent is false because the caller receives the root view from create and
        // decides where to add it.
        val viewBinding = StartPageComponentPodcastBinding.inflate(LayoutInflater.from(context), parent, false)
        this.viewBinding = viewBinding
        this.context = context

        // Configure UI
        viewBinding.root.setBackgroundColor(parsedBackgroundColor(params))

        viewBinding.header.apply {
            setTextColor(parsedHeaderTextColor(params, context))
            text = params.header
        }

        viewBinding.openPodcastsButton.apply {
            // When nullIfEmpty returns null, the button falls back to the all_podcasts string
            // resource.
            text = params.podcastsLinkText.nullIfEmpty() ?: context.getString(R.string.all_podcasts)
            setTextColor(parsedPodcastsLinkTextColor(params, context))
            setOnClickListener { viewModel.onAction(PodcastComponentAction.OpenPodcasts) }
        }

        // Setup recycler view
        viewBinding.articlesList.layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
        // The layout manager set just above has two spans laid out horizontally, so the grid has
        // two rows and items fill each column top to bottom: item 0 top, item 1 bottom, item 2 top
        // of the next column. The adapter callbacks only turn the boolean flags into matching
        // play/pause or queue/remove actions.
        val adapter = PodcastStartPageComponentAdapter(
            PodcastStartPageComponentAdapter.ItemStyleParameters(
                backgroundColor = parsedPodcastEpisodeBackgroundColor(params),
                imageBorderColor = parsedPodcastImageBackgroundColor(params),
                textLabelColor = parsedTextLabelColor(params, context),
                titleColor = parsedHeaderTextColor(params, context),
                textColor = parsedDescriptionTextColor(params, context),
                iconColor = parsedPlayIconColor(params, context),
                queueIconColor = parsedQueueIconColor(params, context),
                isPodcastsComponent = true
            ),
            onPlayRead = { item, play ->
                if (play) viewModel.onAction(PodcastComponentAction.PlayEpisode(item))
                else viewModel.onAction(PodcastComponentAction.PauseEpisode(item))
            },
            onItemSelected = { item ->
                viewModel.onAction(PodcastComponentAction.OpenEpisode(item))
            },
            onQueueForOfflineSelected = { item, queued ->
                if (queued) viewModel.onAction(PodcastComponentAction.QueueEpisode(item))
                else viewModel.onAction(PodcastComponentAction.RemoveQueuedEpisode(item))
            }
        )
        viewBinding.articlesList.apply {
            this.adapter = adapter

            // The spacing comes from a dimension in the app module's R, not the base module's R
            // imported above.
            addItemDecoration(
                ArticlesStartPageComponentItemDecoration(
                    context.resources.getDimensionPixelOffset(
                        se.synenia.media.reader.R.dimen.start_page_component_articles_grid_spacing
                    )
                )
            )
            // Item change animations on this list are handled by PreviewItemAnimator.
            itemAnimator = PreviewItemAnimator()
        }

        // Setup flow collection
        coroutineScope?.cancel()
        // Cancelling any earlier scope just before this means a second create does not leave old
        // collectors feeding a discarded adapter. Dispatchers.Main keeps adapter and activity
        // calls on the UI thread, and SupervisorJob stops a failure in one child collector from
        // cancelling the other.
        coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        // The two child launches run at the same time, so state updates and side effects are
        // handled independently.
        job = coroutineScope!!.launch {
            // Collect state
            launch {
                // Each emitted state replaces the whole list in the adapter with state.episodes.
                viewModel.container.stateFlow.collect { state ->
                    adapter.submitList(state.episodes)
                }
            }

            // Collect side effects
            launch {
                // The when covers four side-effect types, and each one goes to a private handler
                // below.
                viewModel.container.sideEffectFlow.collect { sideEffect ->
                    when (sideEffect) {
                        PodcastComponentSideEffect.OpenPodcastBrowser -> openPodcastBrowser()
                        is PodcastComponentSideEffect.OpenEpisodeScreen -> openPodcastEpisodeDestination(sideEffect.episode)
                        PodcastComponentSideEffect.Authenticate -> authenticate()
                        is PodcastComponentSideEffect.ShowError -> showError(sideEffect.textRes)
                    }
                }
            }
        }

        return viewBinding.root
    }

    /**
     * Login is started only when the host context is an AuthorizationHostActivity; any other host
     * ignores the request.
     */
    private fun authenticate() {
        val hostActivity = context ?: return
        if (hostActivity is AuthorizationHostActivity) {
            AuthorityFactory.getAuthority().login()
        }
    }

    /**
     * Only a StartPageActivity host can open the podcast browser; with any other host the side
     * effect is dropped.
     */
    private fun openPodcastBrowser() {
        val hostActivity = context ?: return
        if (hostActivity is StartPageActivity) {
            hostActivity.openPodcastBrowser()
        }
    }

    /**
     * startActivities puts the details screen under the episode screen, so pressing back from the
     * episode goes to that podcast's details. A null cover URL becomes an empty string for the
     * details args.
     */
    private fun openPodcastEpisodeDestination(item: PodcastEpisodeItem) {
        val currentContext = context ?: return
        // Posting to the root view runs the start later on the view's message queue; if the
        // binding is already cleared, the safe call skips it.
        viewBinding?.root?.post {
            currentContext.startActivities(
                arrayOf(
                    PodcastDetailsActivity.podcastDetailsIntent(
                        currentContext,
                        PodcastDetailsArgs(
                            slug = item.podcastSlug,
                            title = item.podcastTitle,
                            imageUrl = item.podcastCoverImageUrl.orEmpty()
                        )
                    ),
                    PodcastEpisodeActivity.podcastEpisodeIntent(
                        context = currentContext,
                        podcastId = item.podcastSlug,
                        podcastName = item.podcastTitle,
                        podcastCoverUrl = item.artUri,
                        podcastEpisodeSlug = item.slug,
                        podcastEpisode = item.episode
                    )
                )
            )
        }
    }

    /**
     * textRes must be a valid string resource id, or getString throws.
     */
    private fun showError(textRes: Int) {
        val currentContext = context ?: return
        SnackBarHelper.showSnackBar(currentContext.getString(textRes))
    }

    override fun hidePlaceholder() {}

    override fun invalidate() {}

    override fun onSaveInstanceState(outState: Bundle, keyPrefix: String) {}

    /**
     * Cancelling the scope stops both collectors. Nulling context and binding lets the host and
     * views be collected and makes any handler still running return early.
     */
    override fun onDestroyView() {
        coroutineScope?.cancel()
        coroutineScope = null
        job = null
        context = null
        viewBinding = null
    }

    override fun onDestroyEntry() {}

    /**
     * Accepts orientation events and does nothing with them.
     */
    fun onEventMainThread(event: OrientationChangedEvent?) {}

    companion object {
        private const val TAG = "PodcastStartPageComponent"
    }
}
