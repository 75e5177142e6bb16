/*
 * Shows the favourite titles in a staggered grid in MVI style. Each state from the view model is
 * rendered into TitleOverviewItem rows, and its side effects open title pages. Adapter taps become
 * view actions: a title tap asks to open that title, and an icon tap that carries a token asks to
 * change its favourite state. State and effects are observed with the view lifecycle, while
 * adapter actions are subscribed from onStart on the fragment's scope.
 */
package se.synenia.media.reader.screens.mycontent.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import autodispose2.AutoDispose
import org.orbitmvi.orbit.viewmodel.observe
import se.synenia.media.reader.R
import se.synenia.media.reader.base.R as BaseR
import se.synenia.media.reader.mvi.MviFragment
import se.synenia.media.reader.screens.adapter.GridItemWithPadding
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter.PublicationPreviewActions
import se.synenia.media.reader.screens.adapter.PublicationPreviewGridLayoutUtil
import se.synenia.media.reader.screens.adapter.items.IconData
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter
import se.synenia.media.reader.screens.titlesoverview.TitlesOverviewFragment

/** My content's favourite titles: open a title's page, or take it off the favourites. */
class FavoritesFragment : MviFragment<FavoritesState, FavoritesSideEffect>() {
    /**
     * Set by the host, which is told the vertical scroll offset while this fragment is resumed.
     */
    var onContentScrollListener: StartPageAdapter.OnStarPageFragmentContentScrolled? = null
    private lateinit var viewModel: FavoritesViewModel
    /**
     * Stable ids are set at construction, before the adapter is attached to the RecyclerView.
     */
    private val adapter = PublicationPreviewAdapter().apply { setHasStableIds(true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is made through its nested factory, which is given the Application.
        viewModel = ViewModelProvider(this, FavoritesViewModel.TitlesOverviewViewModelFactory(requireActivity().application))[FavoritesViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = StaggeredGridLayoutManager(PublicationPreviewGridLayoutUtil.getSpanCount(context), RecyclerView.VERTICAL)
            addItemDecoration(GridItemWithPadding())
            adapter = this@FavoritesFragment.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (isResumed) onContentScrollListener?.onScrolled(recyclerView.computeVerticalScrollOffset())
                }
            })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observation starts before ViewLoaded is posted, so state and side effects produced in
        // reply to it are not missed.
        viewModel.observe(lifecycleOwner = viewLifecycleOwner, state = ::render, sideEffect = ::handleSideEffect)
        viewModel.postAction(FavoritesViewAction.ViewLoaded)
    }

    override fun onStart() {
        super.onStart()
        // Icon taps without a token are dropped, and every other action type is ignored.
        adapter.actionStream.to(AutoDispose.autoDisposable(scope)).subscribe { action ->
            when (action) {
                is PublicationPreviewActions.TitleOverviewClickedAction -> viewModel.postAction(FavoritesViewAction.TitleClickedLoaded(action.titleId))
                is PublicationPreviewActions.IconClickedAction -> action.token?.let { viewModel.postAction(FavoritesViewAction.IconClick(action.itemId, it)) }
                else -> {}
            }
        }
    }

    override fun render(state: FavoritesState) {
        val context = requireContext()
        // Each state rebuilds the full row list. A title whose favorite is not FavoriteData gets
        // no icon.
        adapter.setItems(state.overviewtitles.map { title ->
            val favorite = title.favorite as? Favorite.FavoriteData
            val icon = favorite?.let {
                // A favourite gets the filled icon with the remove label, and any other title the
                // unfilled icon with the add label. Both carry the token that an icon tap sends
                // back.
                if (it.isFavorite) IconData(ContextCompat.getDrawable(context, R.drawable.ic_favorite_filled), it.token, getString(BaseR.string.remove_favorite))
                else IconData(ContextCompat.getDrawable(context, R.drawable.ic_favorite_unfilled), it.token, getString(BaseR.string.add_favorite))
            }
            TitleOverviewItem(title.titleId, title.displayName, title.thumbnail, icon)
        })
    }

    override fun handleSideEffect(sideEffect: FavoritesSideEffect) {
        // The title page is opened from the hosting activity.
        when (sideEffect) {
            is FavoritesSideEffect.OpenTitlePageEffect -> TitlesOverviewFragment.openTitlePage(requireActivity(), sideEffect.titleId)
        }
    }
}
