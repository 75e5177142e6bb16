/*
 * Shows the publication previews for one title in a paged grid, driven by an MVI view model.
 * onCreate reads the title id and obtains the view model. onViewCreated styles the top bar, builds
 * the grid and routes state to render and side effects to handleSideEffect. onStart turns adapter
 * taps and scroll events into view actions posted to the view model. The fields isOccupied and
 * isFinished gate paging: the scroll listener sets isOccupied itself when it asks for more, and
 * render overwrites both from every data state.
 */
package se.synenia.media.reader.screens.titlepage

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.orbitmvi.orbit.viewmodel.observe
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.databinding.FragmentTitlePageBinding
import se.synenia.media.reader.dialog.PurchaseModalDialog
import se.synenia.media.reader.dialog.SubscriptionModalDialog
import se.synenia.media.reader.event.net.NoInternetCause
import se.synenia.media.reader.mvi.MviFragment
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.replica.ReplicaNavigationHelper
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.screens.ConnectionErrorViewUtil
import se.synenia.media.reader.screens.adapter.GridItemWithPadding
import se.synenia.media.reader.screens.adapter.PreviewItemAnimator
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter
import se.synenia.media.reader.screens.adapter.PublicationPreviewGridLayoutUtil
import se.synenia.media.reader.screens.startpage.model.TabPage
import se.synenia.media.reader.utils.Preferences
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media
import autodispose2.AutoDispose

class TitlePageFragment : MviFragment<TitlePageState, TitlePageSideEffect>() {

    companion object {
        /**
         * The next page is requested once the last visible item is within this many positions of
         * the end, e.g. 40 items with item 30 visible gives 40 <= 30 + 10.
         */
        private const val VISIBLE_THRESHOLD = 10

        const val ARG_TITLE_ID = "ARG_TITLE_ID"

        /**
         * The id is stored in the arguments because onCreate reads it from there and throws when
         * the key is absent.
         */
        fun newInstance(titleId: Int): TitlePageFragment {
            val fragment = TitlePageFragment()
            val args = Bundle()
            args.putInt(ARG_TITLE_ID, titleId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stays 0 until onCreate copies the argument in.
     */
    var titleId: Int = 0
    lateinit var viewModel: TitlePageViewModel
    lateinit var binding: FragmentTitlePageBinding
    private lateinit var layoutManager: GridLayoutManager

    /**
     * Kept in a field so onStart can remove it before adding it again, which keeps it registered
     * once however often the fragment is restarted.
     */
    private val headerScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            viewModel.postAction(TitlePageViewAction.IsListHeaderHidden(isTitleHeaderHiddenInList()))
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            viewModel.postAction(TitlePageViewAction.IsListHeaderHidden(isTitleHeaderHiddenInList()))
        }
    }

    /**
     * isOccupied becomes true locally right after ReachedBottomOfPage is posted, so further scroll
     * callbacks do not post again before the next state arrives.
     */
    var isOccupied = false
    var isFinished = false

    // *** Host activity ***
    val host: TitlePageFragmentHostActivity by lazy {
        // Resolved on first use, which is when an issue is tapped; an activity that does not
        // implement the interface turns the cast failure into an IllegalStateException.
        try {
            activity as TitlePageFragmentHostActivity
        } catch (ex: ClassCastException) {
            throw IllegalStateException("TitlePageFragment must be used inside activity implementing TitlePageFragmentHostActivity")
        }
    }

    /**
     * The host holds the issue that was chosen for opening; the fragment writes it when an
     * OpenIssue tap is mapped in onStart.
     */
    interface TitlePageFragmentHostActivity {
        fun getIssueIdentifierToOpen(): IssueIdentifier?
        fun setIssueIdentifierToOpen(issueIdentifier: IssueIdentifier?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments are treated as an empty bundle so that the check below reports the
        // missing key.
        val arguments = arguments ?: Bundle()

        if (!arguments.containsKey(ARG_TITLE_ID)) {
            throw Exception("ARG_TITLE_ID must be provided as argument to TitlePage")
        }
        titleId = arguments.getInt(ARG_TITLE_ID)

        // The factory passes the title id to the view model; the provider is scoped to this
        // fragment, so the same view model survives configuration changes.
        val factory = TitlePageViewModelFactory(requireActivity().application, titleId)
        viewModel = ViewModelProvider(this, factory).get(TitlePageViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is held in a field because every later view method reads it, so it must
        // exist before onViewCreated runs.
        binding = FragmentTitlePageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val topbarTextColor = Preferences.getTopbarTextColor(context)
        binding.topBar.setBackgroundColor(Preferences.getTopbarColor(context))
        binding.titleLabel.setTextColor(topbarTextColor)

        val backButtonTint = ColorStateList.valueOf(topbarTextColor)
        binding.backButton.imageTintList = backButtonTint
        // Back is sent to the view model; the page closes in handleSideEffect only when
        // ClosePageEffect arrives.
        binding.backButton.setOnClickListener {
            viewModel.postAction(TitlePageViewAction.BackPressed)
        }

        setupAdapter()

        // Both callbacks are tied to this fragment's lifecycle.
        viewModel.observe(
            lifecycleOwner = this,
            state = ::render,
            sideEffect = ::handleSideEffect
        )
    }

    private fun setupAdapter() {
        // RecyclerView rejects changing stable ids while the adapter has observers, so this is set
        // before the adapter is attached below.
        if (!adapter.hasStableIds()) adapter.setHasStableIds(true)

        binding.titleList.addItemDecoration(GridItemWithPadding())

        val spanCount = PublicationPreviewGridLayoutUtil.getSpanCount(context)
        val gridLayoutManager = GridLayoutManager(context, spanCount)
        // With a span count of 3, an item of types 4, 5, 6, 8 or 9 gets all 3 spans and fills a
        // row, while any other type gets 1, so three sit side by side.
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // These view types take up a whole row of the grid
                return when (adapter.getItemViewType(position)) {
                    4, 5, 6, 8, 9 ->
                        gridLayoutManager.spanCount

                    else -> 1
                }
            }
        })
        // Stored so the header check and getLastVisibleItemPosition can query visible positions
        // later.
        layoutManager = gridLayoutManager

        binding.titleList.layoutManager = gridLayoutManager
        binding.titleList.setItemAnimator(PreviewItemAnimator())

        if (!adapter.hasStableIds()) adapter.setHasStableIds(true)
        binding.titleList.adapter = adapter

        // Paging trigger: with 25 items and item 16 as the last visible one, 25 <= 26 holds, so
        // one ReachedBottomOfPage is posted unless a load is running or the list is finished.
        binding.titleList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val totalItemCount = gridLayoutManager.itemCount
                val lastVisibleItem = getLastVisibleItemPosition()

                if (!isOccupied && !isFinished && totalItemCount <= lastVisibleItem + VISIBLE_THRESHOLD) {
                    viewModel.postAction(TitlePageViewAction.ReachedBottomOfPage)
                    isOccupied = true
                }
            }
        })
    }

    /**
     * ViewLoaded and the analytics event are sent on every start, not only the first.
     */
    override fun onStart() {
        super.onStart()

        viewModel.postAction(TitlePageViewAction.ViewLoaded)
        Analytics.sendTitleOpen(titleId)

        binding.titleList.removeOnScrollListener(headerScrollListener)
        binding.titleList.addOnScrollListener(headerScrollListener)

        // Adapter actions are mapped to view actions; those with no counterpart become an empty
        // Optional because the Rx stream cannot carry null.
        val actionObservable = adapter.actionStream.map { publicationPreviewActions ->
            val viewAction = when (publicationPreviewActions) {
                is PublicationPreviewAdapter.PublicationPreviewActions.OpenIssue -> {
                    // The host is updated while mapping, before the click action reaches the view
                    // model.
                    host.setIssueIdentifierToOpen(publicationPreviewActions.item.issueIdentifier)
                    TitlePageViewAction.ItemClickAction(publicationPreviewActions.item)
                }
                is PublicationPreviewAdapter.PublicationPreviewActions.DeleteClickAction -> TitlePageViewAction.DeleteClickAction(publicationPreviewActions.item)
                is PublicationPreviewAdapter.PublicationPreviewActions.DownloadClickAction -> TitlePageViewAction.DownloadClickAction(publicationPreviewActions.item)
                PublicationPreviewAdapter.PublicationPreviewActions.OpenMyContentClickAction -> TitlePageViewAction.OpenMyContentClickAction
                PublicationPreviewAdapter.PublicationPreviewActions.RetryClickAction -> TitlePageViewAction.RetryClickAction
                is PublicationPreviewAdapter.PublicationPreviewActions.CollapseTextClickAction -> TitlePageViewAction.CollapseTextAction(
                    publicationPreviewActions.item.itemId,
                    publicationPreviewActions.collapse
                )
                is PublicationPreviewAdapter.PublicationPreviewActions.IconClickedAction -> TitlePageViewAction.IconClickAction(
                    publicationPreviewActions.itemId,
                    publicationPreviewActions.token
                )
                is PublicationPreviewAdapter.PublicationPreviewActions.TitleOverviewClickedAction -> null
                is PublicationPreviewAdapter.PublicationPreviewActions.OpenReplicaSpreadAction -> null
                is PublicationPreviewAdapter.PublicationPreviewActions.OpenArticle -> null
            }

            if (viewAction != null) {
                Optional.ofValue(viewAction)
            } else {
                Optional.empty()
            }
        }

        // The subscription ends when scope ends, and empty Optionals are dropped so only real
        // actions are posted.
        actionObservable.to(AutoDispose.autoDisposable(scope)).subscribe { action ->
            if (action.value != null) {
                viewModel.postAction(action.value!!)
            }
        }
    }

    private fun isTitleHeaderHiddenInList(): Boolean {
        // True when the list starts with the title header row and it has been scrolled out of view
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        // If the first visible position is 0 the header is on screen and this is false; if the
        // first row is of type 8 and position 3 is the first visible one, it is true.
        return firstVisibleItem != 0 && adapter.itemCount > 0 && adapter.getItemViewType(0) == 8
    }

    /**
     * Returns early when the view is already shown, so repeated error states do not rebuild it;
     * the first callback opens my content only while attached, the second retries.
     */
    private fun showConnectionErrorView(cause: NoInternetCause, textColor: Int) {
        if (binding.noInternetHolder.root.visibility == View.VISIBLE) {
            // View already displayed
            return
        }
        ConnectionErrorViewUtil.displayConnectionErrorView(cause, binding.noInternetHolder, {
            if (activity != null) {
                viewModel.postAction(TitlePageViewAction.OpenMyContentClickAction)
            }
        }, {
            viewModel.postAction(TitlePageViewAction.RetryClickAction)
        }, textColor)
    }

    private fun hideConnectionErrorView() {
        // Hiding only sets GONE, and that is the visibility that showConnectionErrorView checks
        // before it shows the view again.
        binding.noInternetHolder.root.visibility = View.GONE
    }

    private fun runLoginFlow(retryCallback: Runnable) {
        // Login is delegated to the authority from the factory, which receives the retry callback.
        val authority = AuthorityFactory.getAuthority()
        authority.login(retryCallback)
    }

    private fun displayPurchaseDialog(
        contextIssueIdentifier: IssueIdentifier?,
        thumbnail: Media?,
        name: String?,
        retryCallback: () -> Unit
    ) {
        val activity = activity
        if (activity != null) {
            // The dialog is shown only while the fragment has an activity, and the Kotlin callback
            // is wrapped for it.
            PurchaseModalDialog.newInstance(contextIssueIdentifier, thumbnail, name, { retryCallback() }).show(activity)
        }
    }

    private fun displaySubscriptionDialog() {
        val activity = activity
        if (activity != null) {
            SubscriptionModalDialog.newInstance().show(activity)
        }
    }

    private fun openMyContent() {
        // The extra tells StartPageActivity to open on the my content tab.
        val myContentIntent = Intent(context, StartPageActivity::class.java).apply {
            putExtra("se.synenia.media.reader.activity.extra.ARG_OPEN_TAB", TabPage.TabPageType.MY_CONTENT)
        }
        startActivity(myContentIntent)
    }

    // *** Override ***
    override fun handleSideEffect(sideEffect: TitlePageSideEffect) {
        // Effects that need an activity do nothing while the fragment is detached.
        when (sideEffect) {
            is TitlePageSideEffect.OpenIssueEffect -> {
                activity?.let {
                    ReplicaNavigationHelper.openIssue(
                        sideEffect.contextIssueIdentifier,
                        sideEffect.issue,
                        sideEffect.partId,
                        sideEffect.articleId,
                        sideEffect.pageNr,
                        it
                    )
                }
            }
            TitlePageSideEffect.ClosePageEffect -> activity?.onBackPressed()
            is TitlePageSideEffect.Login -> runLoginFlow(sideEffect.retryCallback)
            TitlePageSideEffect.DisplaySubscriptionDialog -> displaySubscriptionDialog()
            is TitlePageSideEffect.DisplayPurchaseDialog -> displayPurchaseDialog(
                sideEffect.issueIdentifier,
                sideEffect.thumbnail,
                sideEffect.name,
                sideEffect.retryCallback
            )
            TitlePageSideEffect.OpenMyContentPageEffect -> openMyContent()
        }
    }

    /**
     * Data states hide the error view, replace the items and copy the paging flags; label text and
     * visibility are written only when they differ from what is shown. Error states show the error
     * view and leave the list as it is.
     */
    override fun render(state: TitlePageState) {
        when (state) {
            is TitlePageState.TitlePageData -> {
                hideConnectionErrorView()

                adapter.setItems(state.items)
                isFinished = state.isFinished
                isOccupied = state.isOccupied

                if (binding.titleLabel.text.toString() != state.topHeader) {
                    binding.titleLabel.text = state.topHeader
                }

                val showTopLabelVisibility =
                    if (state.showTopBarHeader) android.view.View.VISIBLE else android.view.View.GONE
                if (binding.titleLabel.visibility != showTopLabelVisibility) {
                    binding.titleLabel.visibility = showTopLabelVisibility
                }
            }

            is TitlePageState.TitlePageError -> {
                showConnectionErrorView(state.cause, state.textColor)
            }
        }
    }

    private fun getLastVisibleItemPosition(): Int {
        return layoutManager.findLastVisibleItemPosition()
    }

    // *** Nested classes ***
    class Optional<T> private constructor(val value: T?) {
        companion object {
            fun <T> empty(): Optional<T> {
                return Optional(null)
            }

            fun <T> ofValue(value: T): Optional<T> {
                return Optional(value)
            }
        }
    }

    /**
     * Created on first use in setupAdapter and kept for the fragment instance, so the same adapter
     * is reused when the view is recreated.
     */
    private val adapter: PublicationPreviewAdapter by lazy {
        PublicationPreviewAdapter()
    }
}
