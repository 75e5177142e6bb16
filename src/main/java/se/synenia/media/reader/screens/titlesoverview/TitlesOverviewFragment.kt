/*
 * Shows the titles enabled for title pages as a staggered grid and opens a title's page on a tap.
 * In onStart, three streams are combined into adapter items, and the whole list is rebuilt on the
 * main thread whenever any of them changes: whether the app supports favourites, the favourite set
 * and the title list. The adapter's action stream turns title clicks into an opened title page and
 * icon clicks into adding or removing a favourite. Every subscription is bound to
 * lifecycleScopeProvider, and onStart ends by asking the title manager to load the titles.
 */
package se.synenia.media.reader.screens.titlesoverview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import autodispose2.AutoDispose
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import se.synenia.media.reader.R
import se.synenia.media.reader.base.R as BaseR
import se.synenia.media.reader.databinding.FragmentTitlePageBinding
import se.synenia.media.reader.fragment.TopBarLabelFragment
import se.synenia.media.reader.screens.adapter.GridItemWithPadding
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter.PublicationPreviewActions
import se.synenia.media.reader.screens.adapter.PublicationPreviewGridLayoutUtil
import se.synenia.media.reader.screens.adapter.items.IconData
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter
import se.synenia.media.reader.screens.titlepage.TitlePageFragment
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.media.reader.utils.Preferences

/** The titles tab: every title with a title page, a favourite toggle when the app has favourites. */
class TitlesOverviewFragment : TopBarLabelFragment() {
    /**
     * Set from outside. It is given the list's total vertical scroll offset on each scroll, and
     * only while the fragment is resumed.
     */
    var onContentScrolledListener: StartPageAdapter.OnStarPageFragmentContentScrolled? = null
    private val titleManager = TitleManagerImpl.getInstance()
    /**
     * Stable ids let the grid match cells to items across the full lists that each stream emission
     * hands to setItems.
     */
    private val adapter = PublicationPreviewAdapter().apply { setHasStableIds(true) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTitlePageBinding.inflate(inflater, container, false)
        // The title page's layout is reused for this tab, which has nowhere to go back to, so its
        // back button is hidden.
        binding.backButton.visibility = View.GONE
        binding.topBar.setBackgroundColor(Preferences.getTopbarColor(context))
        binding.titleLabel.setTextColor(Preferences.getTopbarTextColor(context))
        binding.titleLabel.text = getFragmentLabel(BaseR.string.tab_title_titles_overview)
        binding.titleList.layoutManager = StaggeredGridLayoutManager(PublicationPreviewGridLayoutUtil.getSpanCount(context), RecyclerView.VERTICAL)
        binding.titleList.addItemDecoration(GridItemWithPadding())
        binding.titleList.adapter = adapter
        binding.titleList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The isResumed check keeps scrolls caused by layout while not resumed from
                // reaching the listener. The offset passed is the distance from the list's top,
                // not the step dy.
                if (isResumed) onContentScrolledListener?.onScrolled(recyclerView.computeVerticalScrollOffset())
            }
        })
        return binding.root
    }

    /**
     * Runs on every start. The subscriptions are bound to lifecycleScopeProvider, so each start
     * builds them afresh.
     */
    override fun onStart() {
        super.onStart()
        val context = requireContext()
        // Both drawables are loaded once per start and shared by every item built from the stream.
        val favorite = ContextCompat.getDrawable(context, R.drawable.ic_favorite_filled)
        val notFavorite = ContextCompat.getDrawable(context, R.drawable.ic_favorite_unfilled)
        // combineLatest emits nothing until all three streams have emitted once. After that, a
        // change in any one of them rebuilds every item from the latest values of all three.
        Observable.combineLatest(
            ConfigurationRepositoryFactory.getRepo().supportsFavoritesStream,
            titleManager.favoriteTitlesStream(),
            titleManager.observeTitles(),
        ) { supportsFavorites, favorites, titles ->
            titles.filter { it.isEnabledInTitlePages() }.map { title ->
                val isFavorite = favorites.isFavorite(title.id)
                // No icon when favourites are unsupported. Otherwise the second argument is true
                // only for a favourite, and the icon handler below reads that token to choose
                // between removing and adding.
                val icon = if (!supportsFavorites) null
                else if (isFavorite) IconData(favorite, true, getString(BaseR.string.remove_favorite))
                else IconData(notFavorite, false, getString(BaseR.string.add_favorite))
                // The Int title id becomes the item's id, which the icon action later reports back
                // as a Long.
                TitleOverviewItem(title.id, title.name, title.thumbnail, icon)
            }
        }.observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(lifecycleScopeProvider)).subscribe { adapter.setItems(it) }
        // Only title clicks and icon clicks are acted on; every other adapter action is ignored.
        adapter.actionStream.to(AutoDispose.autoDisposable(lifecycleScopeProvider)).subscribe { action ->
            when (action) {
                is PublicationPreviewActions.TitleOverviewClickedAction -> launchOpenTitle(action.titleId)
                is PublicationPreviewActions.IconClickedAction -> {
                    // The item id arrives as a Long and is narrowed back to the Int title id it
                    // was built from; a token of true means the title is a favourite now, so it is
                    // removed.
                    val titleId = action.itemId.toInt()
                    (if (action.token == true) titleManager.removeFavorite(titleId) else titleManager.addFavorite(titleId))
                        .to(AutoDispose.autoDisposable(lifecycleScopeProvider)).subscribe()
                }
                else -> {}
            }
        }
        // Asks for the titles on each start. The call is subscribed only to start it, and its
        // result is not read here.
        titleManager.loadTitles().to(AutoDispose.autoDisposable(lifecycleScopeProvider)).subscribe()
    }

    fun launchOpenTitle(titleId: Int) {
        openTitlePage(requireActivity(), titleId)
    }

    companion object {
        /** Opens the title's page over the activity's content; Back closes it. */
        fun openTitlePage(activity: FragmentActivity, titleId: Int) {
            // add, not replace, keeps this tab under the title page. addToBackStack(null) makes
            // Back pop the title page off again.
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TitlePageFragment.newInstance(titleId))
                .addToBackStack(null)
                .commit()
        }
    }
}
