/*
 * Hosts the replica reader, which shows an issue's pages or spreads in a ViewPager2 and forwards
 * each user gesture and pager event to ReplicaViewModel as a ReplicaScreenAction. The activity
 * collects two flows from that view model: the screen state, which is Loading or Loaded and
 * redraws the toolbar and pager, and one-off side effects, which open the article or overview
 * screens, show messages or close the screen. Issue download and failure events from the "replica"
 * EventBus adjust the progress bar or end the screen while it is still loading. Results from the
 * article and overview screens come back through activity-result launchers and are turned into
 * further actions. The companion builds the launch intents, and onCreate reads those same extras
 * back when it creates the view model.
 */
package se.synenia.media.reader.replica.screens

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.IntentCompat
import androidx.core.view.get
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.ArticleReaderActivity
import se.synenia.media.reader.activity.BaseFragmentActivity
import se.synenia.media.reader.activity.ReaderModeDelegate
import se.synenia.media.reader.audio.AudioPlayerView
import se.synenia.media.reader.audio.AudioPlayerViewModel
import se.synenia.media.reader.base.generic.extension.handleKeyNavigation
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.databinding.ActivityReplicaBinding
import se.synenia.media.reader.databinding.DialogErrorBinding
import se.synenia.media.reader.event.IssueFetchFailedEvent
import se.synenia.media.reader.event.IssueProgressUpdateEvent
import se.synenia.media.reader.event.IssueUpdatedEvent
import se.synenia.media.reader.event.SubscriptionRequiredEvent
import se.synenia.media.reader.event.TrialPeriodExpiredEvent
import se.synenia.media.reader.event.error.CriticalErrorEvent
import se.synenia.media.reader.event.net.RequestFailedEvent
import se.synenia.media.reader.job.ShareSpreadJob
import se.synenia.media.reader.model.IssueProgressRecord
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.replica.screens.state.ReplicaScreenAction
import se.synenia.media.reader.replica.screens.state.ReplicaScreenMode
import se.synenia.media.reader.replica.screens.state.ReplicaScreenSideEffect
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState
import se.synenia.media.reader.replica.screens.state.ReplicaSubDestination
import se.synenia.media.reader.replica.screens.state.getReplicaScreenMode
import se.synenia.media.reader.screens.replicaoverview.ReplicaOverviewActivity
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.touch_dispatcher.DefaultReceiverFilter
import se.synenia.media.reader.touch_dispatcher.StandardAction
import se.synenia.media.reader.touch_dispatcher.TouchEventDispatcher
import se.synenia.media.reader.utils.ViewUtils
import se.synenia.media.reader.widget.MagicLayout
import se.synenia.prenly.domain.model.IssueIdentifier

class ReplicaActivity : BaseFragmentActivity(R.layout.activity_replica) {

    /**
     * Obtained in onCreate from the activity's ViewModelProvider. It drives the mini button and
     * the maxi player wired up in setupAudioPlayer.
     */
    private var audioPlayerViewModel: AudioPlayerViewModel? = null

    /**
     * Set to true when the maxi player is opened.
     */
    private var maxiPlayerDisplayed: Boolean = false

    /**
     * Used in two places: handleArticleResult reads the article id returned by the article screen,
     * and finish() reports the current article id back to the caller.
     */
    private val readerModeDelegate: ReaderModeDelegate = ReaderModeDelegate(activity = this)

    /**
     * The order of steps matters here. The attach listener must be in place before super.onCreate,
     * the event bus is registered after it, and the pager only gets its adapter after the page
     * callback has been registered, so no page change goes unreported.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Fragments restored by the system are not created through the adapter, so the callback is
        // reattached here for every spread fragment, new or restored. Restored ones attach during
        // super.onCreate, so the listener goes in before it.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is ReplicaSpreadFragment) {
                fragment.setCallback(replicaPageItemCallback)
            }
        }
        super.onCreate(savedInstanceState)
        // Subscribes to the "replica" bus and receives the onEventMainThread overloads below.
        // onDestroy unregisters it.
        eventBus.register(this)

        // The provider keeps one instance per activity scope, so a configuration change reuses the
        // same player state.
        audioPlayerViewModel = ViewModelProvider(this).get(AudioPlayerViewModel::class.java)

        // When the reading mode differs from the saved one, cap the replica fragments at CREATED.
        if (savedInstanceState != null) {
            // Returns null when the key is missing or holds another type. Null never equals the
            // current mode, so in that case the fragments are capped too.
            val previousMode = getLastReadModeState(savedInstanceState)
            if (previousMode != getReplicaScreenMode()) {
                // commitNow applies the caps at once, before the adapter is attached further down.
                supportFragmentManager.beginTransaction().apply {
                    supportFragmentManager.fragments.filter { fragment ->
                        fragment is ReplicaSpreadFragment || fragment is ReplicaAttachmentsFragment
                    }.forEach { fragment ->
                        setMaxLifecycle(fragment, Lifecycle.State.CREATED)
                    }
                }.commitNow()
            }
        }

        // The replica layout sends its touches through the dispatcher, whose per-view rules are
        // set up in createTouchEventDispatcher.
        viewBinding.replicaLayout.setTouchEventDispatcher(touchEventDispatcher)

        viewBinding.closeButton.setOnClickListener { onBackPressed() }
        // Keeps one page on each side of the current one alive, so the spread fragments next to it
        // already exist when onPageScrolled looks them up.
        viewBinding.viewPager.offscreenPageLimit = 1
        viewBinding.viewPager.registerOnPageChangeCallback(onPageChangeListener)
        viewBinding.viewPager.adapter = adapter

        // Both collections run on lifecycleScope and are cancelled when the activity is destroyed.
        // Each new state fully redraws the screen.
        viewModel.state.onEach { state ->
            when (state) {
                is ReplicaScreenState.Loaded -> showLoadedState(state)
                ReplicaScreenState.Loading -> showLoadingState()
            }
        }.launchIn(lifecycleScope)

        // Side effects are handled one by one, as the view model emits them.
        viewModel.sideEffect.onEach { effect ->
            when (effect) {
                is ReplicaScreenSideEffect.OpenArticle -> {
                    openArticle(
                        contextIssue = effect.contextIssueIdentifier,
                        issue = effect.issueIdentifier,
                        articleId = effect.articleId,
                    )
                }
                is ReplicaScreenSideEffect.OpenOverview -> {
                    // The final 0 is passed as the spread index, unlike the overview button in
                    // showLoadedState, which passes the current spread's index.
                    val intent = ReplicaOverviewActivity.startActivityIntent(
                        this,
                        effect.contextIssueIdentifier,
                        effect.issueIdentifier,
                        0
                    )
                    // The result comes back in handleOverviewResult.
                    overviewScreenLauncher.launch(intent)
                }
                is ReplicaScreenSideEffect.OnArticleUpdated -> onArticleUpdated()
                is ReplicaScreenSideEffect.ShowMessage -> {
                    Snackbar.make(viewBinding.root, effect.msg, Snackbar.LENGTH_SHORT).show()
                }
                is ReplicaScreenSideEffect.CloseScreen -> finish()
                is ReplicaScreenSideEffect.SetProgressBarVisibility -> {
                    // This is the same download progress bar that the IssueProgressUpdateEvent and
                    // IssueUpdatedEvent handlers hide.
                    viewBinding.progressBar.visibility = if (effect.visible) View.VISIBLE else View.GONE
                }
            }
        }.launchIn(lifecycleScope)

        // ViewModelProvider.get returns an instance, so the player is set up on every create.
        if (audioPlayerViewModel != null) {
            setupAudioPlayer(audioPlayerViewModel!!);
        }
    }

    /**
     * Fetch failure, subscription, trial-expiry and request-failure events all go to
     * onCriticalEventBusEvent. It only closes the screen while the state is still Loading.
     */
    @Keep
    fun onEventMainThread(event: IssueFetchFailedEvent) {
        onCriticalEventBusEvent(event.mIssueIdentifier)
    }

    @Keep
    fun onEventMainThread(event: IssueProgressUpdateEvent) {
        // Runs on lifecycleScope, so the work is dropped once the activity is destroyed.
        lifecycleScope.launch {
            // Events that arrive before the state is Loaded are ignored.
            val loadedState = getLoadedState(viewModel) ?: return@launch
            val currentIssue = loadedState.currentIssueData(getReplicaScreenMode()).issue
            // Only events for the issue currently shown in the active screen mode are handled.
            // Events for other loaded issues are ignored.
            if (event.mIssueIdentifier == currentIssue.identifier) {
                val progressRecord = event.mProgressRecord
                // A null record hides the progress bar. updateProgress hides it only at exactly
                // 100. For example, a record at 99 leaves the bar as it is.
                if (progressRecord == null) {
                    viewBinding.progressBar.visibility = View.GONE
                } else {
                    updateProgress(progressRecord)
                }
            }
        }
    }

    @Keep
    override fun onEventMainThread(pEvent: IssueUpdatedEvent) {
        // Same filtering as the progress event: the state must be Loaded and the event must match
        // the issue currently on screen.
        lifecycleScope.launch {
            val loadedState = getLoadedState(viewModel) ?: return@launch
            val currentIssue = loadedState.currentIssueData(getReplicaScreenMode()).issue
            if (pEvent.mIssueIdentifier == currentIssue.identifier) {
                // If the cache has no info for the issue, the bar is left unchanged.
                val info = IssueInfoCache.get(pEvent.mIssueIdentifier) ?: return@launch
                // The bar is hidden only when both text and media are downloaded. Text alone keeps
                // it visible.
                if (info.isTextDownloaded && info.isMediaDownloaded) {
                    viewBinding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    @Keep
    fun onEventMainThread(event: SubscriptionRequiredEvent) {
        onCriticalEventBusEvent(event.mIssueIdentifier)
    }

    @Keep
    fun onEventMainThread(event: TrialPeriodExpiredEvent) {
        onCriticalEventBusEvent(event.mIssueIdentifier)
    }

    @Keep
    override fun onEventMainThread(pEvent: CriticalErrorEvent) {
        lifecycleScope.launch {
            super@ReplicaActivity.onEventMainThread(pEvent)
        }
    }

    @Keep
    override fun onEventMainThread(event: RequestFailedEvent) {
        // The request-failure identifier may be null. A null identifier never equals either intent
        // issue id, so the screen stays open.
        onCriticalEventBusEvent(event.identifier)
    }

    /**
     * Created lazily without synchronisation. It is first used in onCreate on the main thread.
     */
    private val eventBus: EventBus by lazy(LazyThreadSafetyMode.NONE) { eventBusDelegate() }

    /**
     * The Koin delegate creates the view model on first access, at the collectors in onCreate, and
     * only then reads the intent extras. A missing context issue id or issue id makes the getters
     * throw IllegalStateException at that point.
     */
    private val viewModel: ReplicaViewModel by viewModel {
        parametersOf(
            ReplicaViewModel.Params(
                contextIssueIdentifier = getContextIssueIdArg(this@ReplicaActivity),
                issueIdentifier = getIssueIdArg(this@ReplicaActivity),
                searchBoxes = getSearchBoxesArg(this@ReplicaActivity),
                spreadId = getSpreadIdArg(this@ReplicaActivity),
                pageNumber = getPageNumberArg(this@ReplicaActivity),
                destination = getDestinationArg(this@ReplicaActivity),
            )
        )
    }

    /**
     * Lazy, so it binds the first time it is used, which is after super.onCreate has set the
     * content view.
     */
    private val viewBinding: ActivityReplicaBinding by lazy(LazyThreadSafetyMode.NONE) {
        createViewBinding()
    }

    /**
     * Built on first use in onCreate, where it is assigned to the pager.
     */
    private val adapter: ReplicaPagerAdapter by lazy(LazyThreadSafetyMode.NONE) { createPagerAdapter() }

    /**
     * Forwards pager events to the view model. The view model works out the current item from the
     * adapter position and the screen mode.
     */
    private val onPageChangeListener: OnPageChangeCallback = object : OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // Reports only the moment the pager settles after a drag or a smooth scroll, not
            // intermediate states.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                viewModel.sendAction(
                    ReplicaScreenAction.OnPageStateIdle(currentScreenMode = getReplicaScreenMode())
                )
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            // Zero pixel offset means the page at position sits exactly in place. Its page views
            // are refreshed only once the fragment has a view.
            if (positionOffsetPixels == 0) {
                val fragment = getAdapterFragment(position)
                if (fragment is ReplicaSpreadFragment) {
                    if (fragment.view != null) fragment.invalidatePageViews()
                }
            }
        }

        // ViewPager2 also calls this when setCurrentItem is used in code, so scrollToCurrentPage
        // feeds back here too.
        override fun onPageSelected(position: Int) {
            viewModel.sendAction(
                ReplicaScreenAction.OnPageSelected(
                    itemPosition = position,
                    currentScreenMode = getReplicaScreenMode()
                )
            )
        }
    }

    /**
     * Shared by the replica layout and, through the callback below, by each spread fragment.
     */
    private val touchEventDispatcher: TouchEventDispatcher by lazy(LazyThreadSafetyMode.NONE) { createTouchEventDispatcher() }

    /**
     * Given to each spread fragment by the attach listener in onCreate. Fragments reach the
     * activity's layout, dispatcher and pager only through it.
     */
    private val replicaPageItemCallback: ReplicaSpreadFragment.Callback = object : ReplicaSpreadFragment.Callback {
        override fun getReplicaLayout(): MagicLayout = viewBinding.replicaLayout

        override fun getTouchEventDispatcher(): TouchEventDispatcher = this@ReplicaActivity.touchEventDispatcher

        override fun getViewPager(): ViewPager2 = viewBinding.viewPager

        // Does nothing when the state is not Loaded. Otherwise it opens the article within the
        // loaded context issue.
        override fun onArticleClick(issueId: IssueIdentifier, articleId: Int, subArticleId: Int?) {
            val loadedState = getLoadedState(viewModel) ?: return
            openArticle(
                contextIssue = loadedState.data.contextIssueId,
                issue = issueId,
                articleId = articleId,
                subArticle = subArticleId,
            )
        }
    }

    /**
     * Never consumes touches, because onTouch returns false. It only watches for confirmed single
     * taps over the previous and next page zones.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val onMagicLayoutTapListener = object : View.OnTouchListener {
        // Created on the first touch and reused, because a gesture detector needs the whole event
        // stream to recognise a tap.
        private val tapDetector: GestureDetector by lazy(LazyThreadSafetyMode.NONE) {
            GestureDetector(this@ReplicaActivity, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    return when {
                        isTapOnView(R.id.prevPageView, e) -> {
                            turnPreviousPage()
                            true
                        }
                        isTapOnView(R.id.nextPageView, e) -> {
                            turnNextPage()
                            true
                        }
                        else -> false
                    }
                }
            })
        }

        // Every event is fed to the detector so it can confirm single taps. Returning false lets
        // the layout and the touch dispatcher still handle the same events.
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            tapDetector.onTouchEvent(event)
            return false
        }

        // Returns false when the view is not in the layout or none of it is visible. Otherwise it
        // tests the raw pointer position against the view's global visible rectangle.
        private fun isTapOnView(viewId: Int, event: MotionEvent): Boolean {
            val target = viewBinding.replicaLayout.findViewById<View>(viewId) ?: return false
            val bounds = Rect()
            return target.getGlobalVisibleRect(bounds) && bounds.contains(event.rawX.toInt(), event.rawY.toInt())
        }
    }

    /**
     * Tells the adapter which end a spread fragment should scroll to. For example, with the pager
     * at 5, position 4 gives RIGHT. Position 5 in Page mode gives RIGHT when the current page
     * index is 2 and LEFT when it is 3. Position 6 gives LEFT. Because && binds tighter than ||,
     * the page-mode test applies only when position equals the pager position.
     */
    private val adapterScrollPosResolver: (Int) -> ReplicaSpreadFragment.ScrollPos = { position ->
        val pagerPos = viewBinding.viewPager.currentItem
        if (position < pagerPos || position == pagerPos && getReplicaScreenMode() == ReplicaScreenMode.Page &&
            getLoadedState(viewModel)?.currentPageIndex()?.let { it % 2 == 0 } == true
        ) {
            // scrolling backwards, or staying on an even page in page mode -> scroll in right direction
            ReplicaSpreadFragment.ScrollPos.RIGHT
        } else {
            // otherwise ensure left scrolling
            ReplicaSpreadFragment.ScrollPos.LEFT
        }
    }

    /**
     * Both launchers are registered as field initialisers, which is before the activity is
     * started, as the result API requires.
     */
    private val articleScreenLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleArticleResult(result = result)
    }
    private val overviewScreenLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleOverviewResult(result = result)
    }

    private fun createPagerAdapter(): ReplicaPagerAdapter {
        return ReplicaPagerAdapter(this, adapterScrollPosResolver)
    }

    /**
     * Makes the maxi player visible first, then fades it in from alpha 0 while it slides up from
     * one root-height below to its place, both over 500 ms.
     */
    private fun animateAppear() {
        val fadeIn = ObjectAnimator.ofFloat(viewBinding.audioPlayerMaxi, "alpha", 0f, 1f)
        val slideUp = ObjectAnimator.ofFloat(viewBinding.audioPlayerMaxi, "translationY", viewBinding.root.height.toFloat(), 0f)

        viewBinding.audioPlayerMaxi.visibility = View.VISIBLE

        AnimatorSet().apply {
            playTogether(fadeIn, slideUp)
            setDuration(500)
            start()
        }
    }

    /**
     * The reverse of animateAppear: it fades out while sliding down by the root height over 500
     * ms. The visibility flag is left unchanged.
     */
    private fun animateHide() {
        val fadeOut = ObjectAnimator.ofFloat(viewBinding.audioPlayerMaxi, "alpha", 1f, 0f)
        val slideDown = ObjectAnimator.ofFloat(viewBinding.audioPlayerMaxi, "translationY", 0f, viewBinding.root.height.toFloat())

        AnimatorSet().apply {
            playTogether(fadeOut, slideDown)
            setDuration(500)
            start()
        }
    }

    private fun eventBusDelegate(): EventBus {
        return EventBus.get("replica")
    }

    /**
     * Finds the pager's fragment by the tag "f" followed by the adapter item id. It returns null
     * when no fragment with that tag has been added yet.
     */
    private fun getAdapterFragment(position: Int): Fragment? {
        return supportFragmentManager.findFragmentByTag("f" + adapter.getItemId(position))
    }

    @Suppress("DEPRECATION")
    private fun getLastReadModeState(bundle: Bundle): ReplicaScreenMode? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable(STATE_LAST_SCREEN_MODE, ReplicaScreenMode::class.java)
        } else {
            bundle.getSerializable(STATE_LAST_SCREEN_MODE) as? ReplicaScreenMode
        }
    }

    /**
     * Null while the state is Loading. Callers return early in that case.
     */
    private fun getLoadedState(viewModel: ReplicaViewModel): ReplicaScreenState.Loaded? {
        return viewModel.state.value as? ReplicaScreenState.Loaded
    }

    /**
     * Binds to the first child of the content frame, which is the view inflated from the layout id
     * passed to the base class.
     */
    private fun createViewBinding(): ActivityReplicaBinding {
        return ActivityReplicaBinding.bind(ActivityCompat.requireViewById<ViewGroup>(this, android.R.id.content)[0])
    }

    /**
     * ACCEPT is the default for any view not listed. The close button, zoom view and overview
     * button take the gesture from their parents. The page-turn zones are ignored, and the tap
     * listener handles those instead.
     */
    private fun createTouchEventDispatcher(): TouchEventDispatcher {
        val rf: DefaultReceiverFilter = DefaultReceiverFilter(StandardAction.ACCEPT)
        rf.actionForIds(StandardAction.STEAL_FROM_PARENTS, R.id.close_button, R.id.zoom_view, R.id.replica_overview_button)
        rf.actionForIds(StandardAction.IGNORE, R.id.nextPageView, R.id.prevPageView)
        val dispatcher = TouchEventDispatcher(this, rf)
        return dispatcher
    }

    /**
     * RESULT_FIRST_USER is passed as the request code the delegate expects. A null article id
     * means there is nothing to update.
     */
    private fun handleArticleResult(result: ActivityResult) {
        readerModeDelegate.readOnArticleIdResult(
            requestCode = Activity.RESULT_FIRST_USER,
            resultCode = result.resultCode,
            data = result.data,
        )?.let { articleId ->
            viewModel.sendAction(ReplicaScreenAction.UpdateArticleId(
                articleId = articleId,
                screenMode = getReplicaScreenMode()
            ))
        }
    }

    /**
     * Only an OK result with data that includes an IssueIdentifier extra is handled. Anything else
     * leaves the screen unchanged.
     */
    private fun handleOverviewResult(result: ActivityResult) {
        val intent = result.data
        if (result.resultCode == RESULT_OK && intent != null) {
            val loadedState = getLoadedState(viewModel) ?: return
            val issueIdentifier: IssueIdentifier =
                IntentCompat.getParcelableExtra(intent, "IssueIdentifier", IssueIdentifier::class.java) ?: return
            // -1 marks a missing spread or page. For example, a result with spreadId 3 and no
            // pageId gives spreadId 3 and pageId null.
            val spreadId: Int? = intent.getIntExtra("spreadId", -1).takeIf { it != -1 }
            val pageId: Int? = intent.getIntExtra("pageId", -1).takeIf { it != -1 }
            val adId: String? = intent.getStringExtra("interstitialAd")
            // An issue that is already loaded is shown in place. An interstitial ad needs an ad id
            // and a page, a spread needs a spread id and a page, and otherwise the issue opens at
            // its default position. For example, spreadId 3 with a null pageId falls through to
            // ShowReplicaIssue.
            if (loadedState.data.issuesData[issueIdentifier] != null) {
                val action = when {
                    adId != null && pageId != null -> ReplicaScreenAction.ShowInterstitialAd(
                        issueIdentifier = issueIdentifier,
                        adId = adId,
                        pageNumber = pageId,
                    )
                    spreadId != null && pageId != null -> ReplicaScreenAction.ShowReplicaSpread(
                        issueIdentifier = issueIdentifier,
                        spreadId = spreadId,
                        pageNumber = pageId,
                    )
                    else -> ReplicaScreenAction.ShowReplicaIssue(issueIdentifier = issueIdentifier)
                }
                viewModel.sendAction(action)
            } else {
                // The issue is not in the loaded data, so a new replica screen is opened for it
                // within the same context issue, and this one finishes. That finish also sets the
                // article result.
                val replicaIntent = startActivityIntent(
                    context = this@ReplicaActivity,
                    contextIssueIdentifier = getContextIssueIdArg(this@ReplicaActivity),
                    issueIdentifier = issueIdentifier,
                    spreadId = spreadId,
                    pageNumber = pageId,
                )
                startActivity(replicaIntent)
                finish()
            }
        }
    }

    /**
     * The result comes back in handleArticleResult.
     */
    private fun openArticle(contextIssue: IssueIdentifier, issue: IssueIdentifier, articleId: Int, subArticle: Int? = null) {
        val intent = ArticleReaderActivity.buildActivityIntent(
            this@ReplicaActivity, contextIssue, issue, articleId, subArticle, false
        )
        articleScreenLauncher.launch(intent)
    }

    /**
     * Only acts when the current adapter position holds a spread fragment with a view. An even
     * page index scrolls to the right, an odd one to the left. For example, index 4 calls
     * scrollToRight.
     */
    private fun onArticleUpdated() {
        val loadedState = getLoadedState(viewModel) ?: return
        (getAdapterFragment(loadedState.adapterPosition(getReplicaScreenMode())) as? ReplicaSpreadFragment)?.apply {
            // Only when the fragment has a view
            if (view != null) {
                if (loadedState.currentPageIndex() % 2 == 0) {
                    scrollToRight()
                } else {
                    scrollToLeft()
                }
            }
        }
    }

    /**
     * Closes the screen only while it is still Loading and only for the intent's context issue or
     * issue. Once the state is Loaded, these events are ignored here.
     */
    private fun onCriticalEventBusEvent(identifier: IssueIdentifier?) {
        lifecycleScope.launch {
            if (viewModel.state.value is ReplicaScreenState.Loading) {
                if (identifier == getContextIssueIdArg(this@ReplicaActivity) || identifier == getIssueIdArg(this@ReplicaActivity)) {
                    finish()
                }
            }
        }
    }

    /**
     * While loading, the arrow icon is hidden and its spinner shown, and the reverse when not
     * loading. The tint is applied either way.
     */
    private fun setIssueNavigationButtonState(
        imageView: ImageView,
        progressBar: ProgressBar,
        enabled: Boolean,
        loadingVisible: Boolean,
    ) {
        imageView.visibility = if (loadingVisible) View.GONE else View.VISIBLE
        // SRC_ATOP tints only the drawable's opaque pixels, so the icon shape keeps its outline.
        imageView.drawable.apply {
            setTintMode(PorterDuff.Mode.SRC_ATOP)
            setTint(if (enabled) COLOR_BUTTON_ENABLED else COLOR_BUTTON_DISABLED)
        }
        progressBar.visibility = if (loadingVisible) View.VISIBLE else View.GONE
    }

    private fun setupAudioPlayer(viewModel: AudioPlayerViewModel) {
        // Observation is started before the UI state is subscribed to. Null models are skipped.
        viewModel.startObservingAudioState()
        // The observer is tied to this activity's lifecycle, so updates stop when it is destroyed.
        viewModel.getUiState().observe(this) {
            it?.let { model -> updateAudioPlayerModel(model) }
        }

        viewBinding.audioPlayerButton.setOnClickListener {
            showMaxiPlayer()
        }
        viewBinding.audioPlayerMaxi.setAudioPlayerMaxiCloseClickListener {
            animateHide()
        }
        viewBinding.audioPlayerMaxi.setOnControlButtonClickListener {
            viewModel.controlButtonClicked()
        }
        viewBinding.audioPlayerMaxi.setOnSkipBackClicked {
            viewModel.skipBackClicked()
        }
        viewBinding.audioPlayerMaxi.setOnSkipForwardClicked {
            viewModel.skipForwardClicked()
        }
        viewBinding.audioPlayerMaxi.setOnNextClicked {
            viewModel.onSkipToNextClicked()
        }
        viewBinding.audioPlayerMaxi.setOnPreviousClicked {
            viewModel.onSkipToPreviousClicked()
        }
        viewBinding.audioPlayerMaxi.setOnSeekToListener { time ->
            viewModel.userChangedPosition(time)
        }
        viewBinding.audioPlayerMaxi.onQueueItemSwipedToDismissListener = { uuid ->
            viewModel.queueItemRemoved(uuid)
        }
        viewBinding.audioPlayerMaxi.onClearQueueItemsClickedListener = {
            viewModel.queueCleared()
        }
        viewBinding.audioPlayerMaxi.onQueueItemClickedListener = { uuid ->
            viewModel.playSelectedQueueItem(uuid)
        }
    }

    private fun updateAudioPlayerModel(model: AudioPlayerView.AudioPlayerModel) {
        // The mini player button shows only while the player state is active. The maxi view gets
        // every model.
        viewBinding.audioPlayerButton.isVisible = model.playerState.isActive
        viewBinding.audioPlayerMaxi.updatePlayerModel(model)
    }

    /**
     * Always shares the spread at the current position, even in page mode.
     */
    private fun shareSpread() {
        val loadedState = getLoadedState(viewModel) ?: return
        val item = loadedState.currentReplicaItem(screenMode = ReplicaScreenMode.Spread)
        val spread = (item as? ReplicaSpreadItem)?.spread
        // Shows an OK-only error dialog when there is no spread at the current position or its
        // first page number is negative, and sends no request.
        if (spread == null || spread.firstPageNumber < 0) {
            val dialogBinding = DialogErrorBinding.inflate(layoutInflater).apply {
                titleLabel.setText(se.synenia.media.reader.base.R.string.share_spread_error_title)
                messageLabel.setText(se.synenia.media.reader.base.R.string.share_spread_error_message)
                cancelButton.isVisible = false // only show Ok
            }
            val dialog = AlertDialog.Builder(this).apply {
                setView(dialogBinding.root)
            }.show()
            dialogBinding.okButton.setOnClickListener { view -> dialog.dismiss() }
            return
        }

        // The indeterminate dialog stays up until the job calls either its success lambda or
        // failureAction, and both of them dismiss it.
        val pd = ProgressDialog(this)
        pd.isIndeterminate = true
        pd.setMessage(getString(se.synenia.media.reader.base.R.string.retrieving_share_url))
        pd.show()
        val failureAction = object : Runnable {
            override fun run() {
                pd.dismiss()
            }
        }
        // The job is queued on the request handler, so this method returns at once.
        ApiRequestHandler.postRequest(
            ShareSpreadJob(
                this,
                spread.id,
                { pd.dismiss() },
                failureAction,
            )
        )
    }

    /**
     * Runs on each Loaded emission. Listeners are set again every time, so their closures always
     * capture the latest state.
     */
    private fun showLoadedState(
        loadedState: ReplicaScreenState.Loaded,
        screenMode: ReplicaScreenMode = getReplicaScreenMode(),
    ) {
        viewBinding.replicaLayout.isVisible = true
        viewBinding.contentProgressBar.isVisible = false

        // Interstitial items open the overview at the ad and its page. Everything else opens it at
        // the current spread's index, which is always looked up in Spread mode.
        viewBinding.replicaOverviewButton.setOnClickListener {
            val issueData = loadedState.currentIssueData(screenMode)
            val spreadItem = loadedState.currentReplicaItem(ReplicaScreenMode.Spread)
            val currentItem = loadedState.currentReplicaItem(screenMode)
            val intent = if (currentItem is InterstitialItem) {
                ReplicaOverviewActivity.startActivityWithInterstitialAd(
                    this@ReplicaActivity,
                    loadedState.data.contextIssueId,
                    issueData.issue.identifier,
                    currentItem.adToShowOnPage.id,
                    currentItem.pageNumber,
                )
            } else {
                ReplicaOverviewActivity.startActivityIntent(
                    this@ReplicaActivity,
                    loadedState.data.contextIssueId,
                    issueData.issue.identifier,
                    spreadItem.index,
                )
            }
            overviewScreenLauncher.launch(intent)
        }

        // When sharing is disabled, the listener is cleared as well as hidden, so no stale state
        // can be shared.
        if (loadedState.shareSpreadEnabled(screenMode = screenMode)) {
            viewBinding.shareButton.isVisible = true
            viewBinding.shareButton.setOnClickListener { shareSpread() }
        } else {
            viewBinding.shareButton.setOnClickListener(null)
            viewBinding.shareButton.isVisible = false
        }

        // The padding is only set here. A later state that is not in secondary mode does not reset
        // it.
        if (loadedState.isSecondaryReadingMode(screenMode)) {
            // Chevron padding for the close button in secondary reading mode
            viewBinding.closeButton.setPadding(resources.getDimensionPixelSize(R.dimen.close_button_chevron_padding))
        }
        viewBinding.pagenumLabel.text = loadedState.pageNumberLabel(resources, screenMode)

        val prevEnabled = loadedState.prevButtonEnabled(screenMode)
        val nextEnabled = loadedState.nextButtonEnabled(screenMode)

        setIssueNavigationButtonState(viewBinding.icReplicaPrev, viewBinding.prevReplicaProgress, prevEnabled, loadedState.prevLoadingVisible(screenMode))
        setIssueNavigationButtonState(viewBinding.icReplicaNext, viewBinding.nextReplicaProgress, nextEnabled, loadedState.nextLoadingVisible(screenMode))

        // Forces the label to be measured again, because its text length can change between
        // states.
        ViewUtils.enforeReLayout(viewBinding.pagenumLabel)
        viewBinding.replicaBrowseButton.requestLayout()
        viewBinding.replicaLayout.setOnTouchListener(onMagicLayoutTapListener)

        // Read before submit. An empty adapter means this is the first fill, so
        // scrollToCurrentPage jumps to the item without smooth scrolling.
        val isFirstItemInPager = adapter.itemCount == 0
        // The scroll waits for the commit callback, so the target position already exists in the
        // adapter.
        adapter.submit(data = loadedState.replicaItems(screenMode = screenMode)) {
            scrollToCurrentPage(loadedState = loadedState, screenMode = screenMode, isFirstItemInPager = isFirstItemInPager)
        }
    }

    /**
     * Clears all handlers that read a Loaded state and empties the pager. The next Loaded state
     * therefore counts as a first fill.
     */
    private fun showLoadingState() {
        viewBinding.replicaOverviewButton.setOnClickListener(null)
        viewBinding.replicaLayout.setOnTouchListener(null)
        viewBinding.shareButton.setOnClickListener(null)
        viewBinding.replicaLayout.isVisible = false
        viewBinding.contentProgressBar.isVisible = true
        adapter.submit(data = emptyList(), doOnCommitted = null)
    }

    /**
     * Leaves the pager alone during a fake drag. Otherwise it moves to the state's adapter
     * position, and that move is reported back through onPageSelected.
     */
    private fun scrollToCurrentPage(loadedState: ReplicaScreenState.Loaded, screenMode: ReplicaScreenMode, isFirstItemInPager: Boolean) {
        if (viewBinding.viewPager.isFakeDragging) {
            // Do not change current item while user might be dragging.
        } else {
            val adapterPosition = loadedState.adapterPosition(screenMode = screenMode)
            viewBinding.viewPager.setCurrentItem(adapterPosition, /* smoothScroll = */ !isFirstItemInPager)
        }
    }

    /**
     * Opening is animated. Closing goes through the maxi view's close listener, which calls
     * animateHide.
     */
    private fun showMaxiPlayer() {
        maxiPlayerDisplayed = true;
        animateAppear();
    }

    /**
     * ViewPager2 clamps the index to the item range, so on the last item the pager stays put. The
     * second call reads currentItem again after the first call has updated it.
     */
    private fun turnNextPage() {
        viewBinding.viewPager.apply {
            setCurrentItem(currentItem + 1)
            setCurrentItem(currentItem)
        }
    }

    /**
     * On the first item, index -1 is clamped to 0, so the pager stays on the first item.
     */
    private fun turnPreviousPage() {
        viewBinding.viewPager.apply {
            setCurrentItem(currentItem - 1)
            setCurrentItem(currentItem)
        }
    }

    /**
     * Only exactly 100 hides the bar. Other values leave it unchanged.
     */
    private fun updateProgress(record: IssueProgressRecord) {
        if (record.progress == 100) {
            viewBinding.progressBar.visibility = View.GONE
        }
    }

    /**
     * Every finish in this class passes through here, including the CloseScreen effect and the
     * overview redirect. The current article id becomes the result only when the state is Loaded.
     */
    override fun finish() {
        getLoadedState(viewModel)?.let { loadedState ->
            readerModeDelegate.setActivityResult(
                articleId = loadedState.currentArticleId(getReplicaScreenMode()),
            )
        }
        super.finish()
    }

    /**
     * Unregisters from the bus that onCreate registered with.
     */
    override fun onDestroy() {
        super.onDestroy()
        eventBus.unregister(this)
    }

    /**
     * The pager handles navigation keys first. Keys it does not handle go to the default
     * behaviour.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return viewBinding.viewPager.handleKeyNavigation(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    /**
     * Stores the mode so that onCreate can detect a mode change on recreation and cap the restored
     * fragments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(STATE_LAST_SCREEN_MODE, getReplicaScreenMode())
    }

    companion object {
        private const val STATE_LAST_SCREEN_MODE = "replica_screen_mode"
        /**
         * Packed colour ints used as the tints for enabled and disabled issue-navigation arrows.
         */
        private const val COLOR_BUTTON_DISABLED = -2039584
        private const val COLOR_BUTTON_ENABLED = -13618376
        private const val TAG_ADS_DIALOG = "ads_dialog"
        private const val ARG_CONTEXT_ISSUE_ID = "context_issue_id"
        private const val ARG_ISSUE_ID = "issue_id"
        private const val ARG_SPREAD_ID = "spread_id"
        private const val ARG_PAGE_NUMBER = "page_number"
        private const val ARG_SEARCH_BOXES = "search_boxes"
        private const val ARG_DESTINATION = "destination"

        /**
         * Both issue-id getters throw IllegalStateException when the extra is missing. Both ids
         * are always written by baseStartActivityIntent.
         */
        private fun getContextIssueIdArg(activity: ReplicaActivity): IssueIdentifier {
            return IntentCompat.getParcelableExtra(activity.intent, ARG_CONTEXT_ISSUE_ID, IssueIdentifier::class.java)
                ?: error("Context issue ID should be provided")
        }

        private fun getIssueIdArg(activity: ReplicaActivity): IssueIdentifier {
            return IntentCompat.getParcelableExtra(activity.intent, ARG_ISSUE_ID, IssueIdentifier::class.java)
                ?: error("Issue ID should be provided")
        }

        private fun getSpreadIdArg(activity: ReplicaActivity): Int? {
            // hasExtra tells a missing value from a stored one. The Int.MIN_VALUE default is
            // returned only if the extra is present but not an int. getPageNumberArg below works
            // the same way.
            return if (activity.intent.hasExtra(ARG_SPREAD_ID)) {
                activity.intent.getIntExtra(ARG_SPREAD_ID, Int.MIN_VALUE)
            } else {
                null
            }
        }

        private fun getPageNumberArg(activity: ReplicaActivity): Int? {
            return if (activity.intent.hasExtra(ARG_PAGE_NUMBER)) {
                activity.intent.getIntExtra(ARG_PAGE_NUMBER, Int.MIN_VALUE)
            } else {
                null
            }
        }

        private fun getSearchBoxesArg(activity: ReplicaActivity): ReplicaSearchBoxes? {
            return IntentCompat.getParcelableExtra(activity.intent, ARG_SEARCH_BOXES, ReplicaSearchBoxes::class.java)
        }

        private fun getDestinationArg(activity: ReplicaActivity): ReplicaSubDestination? {
            return IntentCompat.getParcelableExtra(activity.intent, ARG_DESTINATION, ReplicaSubDestination::class.java)
        }

        @JvmStatic
        @JvmOverloads
        fun startActivityIntent(
            context: Context,
            contextIssueIdentifier: IssueIdentifier,
            issueIdentifier: IssueIdentifier = contextIssueIdentifier,
            spreadId: Int? = null,
            pageNumber: Int? = null,
            searchBoxes: ReplicaSearchBoxes? = null,
        ): Intent {
            // The JvmOverloads variants let Java callers leave out trailing arguments. For
            // example, a spreadId of -1 and a pageNumber of 7 store only the page number.
            return baseStartActivityIntent(
                context = context,
                contextIssueIdentifier = contextIssueIdentifier,
                issueIdentifier = issueIdentifier,
                // -1 is passed on as no spread/page
                spreadId = if (spreadId != -1) spreadId else null,
                pageNumber = if (pageNumber != -1) pageNumber else null,
                searchBoxes = searchBoxes,
                destination = null,
            )
        }

        /**
         * Create intent to open an issue, then redirect to sub destination.
         */
        @JvmStatic
        fun startActivityWithDestinationIntent(
            context: Context,
            contextIssueIdentifier: IssueIdentifier,
            issueIdentifier: IssueIdentifier,
            destination: ReplicaSubDestination,
        ): Intent {
            // Opens the issue with no spread, page or search boxes. The view model receives the
            // destination instead.
            return baseStartActivityIntent(
                context = context,
                contextIssueIdentifier = contextIssueIdentifier,
                issueIdentifier = issueIdentifier,
                spreadId = null,
                pageNumber = null,
                searchBoxes = null,
                destination = destination,
            )
        }

        private fun baseStartActivityIntent(
            context: Context,
            contextIssueIdentifier: IssueIdentifier,
            issueIdentifier: IssueIdentifier,
            spreadId: Int?,
            pageNumber: Int?,
            searchBoxes: ReplicaSearchBoxes?,
            destination: ReplicaSubDestination?,
        ): Intent {
            // Only non-null optional values are written, so the readers in this companion can tell
            // absence from a stored value by using hasExtra or a null parcelable.
            return Intent(context, ReplicaActivity::class.java).apply {
                putExtra(ARG_CONTEXT_ISSUE_ID, contextIssueIdentifier)
                putExtra(ARG_ISSUE_ID, issueIdentifier)
                spreadId?.let { putExtra(ARG_SPREAD_ID, it) }
                pageNumber?.let { putExtra(ARG_PAGE_NUMBER, it) }
                searchBoxes?.let { putExtra(ARG_SEARCH_BOXES, it) }
                destination?.let { putExtra(ARG_DESTINATION, it) }
            }
        }
    }
}
