/*
 * Shows the user's own content under a coloured top bar, with favorites and downloads tabs.
 * Selecting a tab replaces the child fragment inside fragmentContainer. The view model's
 * favorites-enabled stream decides whether the tabs are visible and which child must be shown.
 * Each new child gets the current onContentScrolledListener, so the owner must set the listener
 * before children are created.
 */
package se.synenia.media.reader.screens.mycontent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import se.synenia.media.reader.base.R
import se.synenia.media.reader.databinding.FragmentMyContentBinding
import se.synenia.media.reader.fragment.TopBarLabelFragment
import se.synenia.media.reader.screens.mycontent.downloaded.DownloadedFragment
import se.synenia.media.reader.screens.mycontent.favorites.FavoritesFragment
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter
import se.synenia.media.reader.utils.Preferences

class MyContentFragment: TopBarLabelFragment() {

    companion object {
        /**
         * The label stored here is read back by getFragmentLabel in setupTopBar.
         */
        fun newInstance(fragmentLabel: String?): MyContentFragment {
            val fragment = MyContentFragment()
            fragment.setLabelParam(fragmentLabel)
            return fragment
        }

        /**
         * Favorites is added first, so its tab sits at position 0. Both ids are matched in the tab
         * listener and in onFavoritesChanged.
         */
        const val TAB_ID_FAVORITES = 2
        const val TAB_ID_DOWNLOAD = 1
    }

    /**
     * The listener is copied into each child when the child is created. Changing it later does not
     * reach a child that is already shown.
     */
    var onContentScrolledListener: StartPageAdapter.OnStarPageFragmentContentScrolled? = null
    private lateinit var binding: FragmentMyContentBinding
    private lateinit var viewModel: MyContentViewModel

    /**
     * The child is replaced without adding to the back stack, so Back does not step through tab
     * switches. commit() runs asynchronously.
     */
    private fun openFavoritesView() {
        val newFragmentToLoad = FavoritesFragment()
        newFragmentToLoad.onContentScrollListener = onContentScrolledListener
        childFragmentManager.beginTransaction().run {
            replace(binding.fragmentContainer.id, newFragmentToLoad, null)
            commit()
        }
    }

    private fun openDownloadsView() {
        val newFragmentToLoad = DownloadedFragment()
        newFragmentToLoad.onContentScrolledListener = onContentScrolledListener
        childFragmentManager.beginTransaction().run {
            replace(binding.fragmentContainer.id, newFragmentToLoad, null)
            commit()
        }
    }

    private fun setupTopBar() {
        binding.topBar.apply {
            setBackgroundColor(Preferences.getTopbarColor(this@MyContentFragment.context))
        }

        binding.titleLabel.apply {
            setTextColor(Preferences.getTopbarTextColor(this@MyContentFragment.context))
        }
        val label = getFragmentLabel(R.string.tab_title_my_content)
        binding.titleLabel.text = label
    }

    private fun setupTabs() {
        binding.myContentTabLayout.run {
            // Old tabs and listeners are cleared first, so calling this again does not duplicate
            // tabs or fire the handlers twice.
            if (tabCount != 0) {
                clearOnTabSelectedListeners()
                removeAllTabs()
            }

            addTab(newTab().also {tab ->
                tab.setText(R.string.favorites)
                tab.id = TAB_ID_FAVORITES
            })
            addTab(newTab().also { tab ->
                tab.setText(R.string.downloaded)
                tab.id = TAB_ID_DOWNLOAD
            })


            // The listener is attached after the tabs. Adding the first tab selects it without a
            // callback, so no child is opened here on the first run.
            addOnTabSelectedListener(TabSelectListener { tab ->
                when (tab.id) {
                    TAB_ID_DOWNLOAD -> openDownloadsView()
                    TAB_ID_FAVORITES -> openFavoritesView()
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMyContentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MyContentViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTopBar()
        setupTabs()
        // Each emitted value goes to onFavoritesChanged, which decides the tab visibility and the
        // shown child. The subscription is bound to lifecycleScopeProvider.
        viewModel.favoritesEnabledStream.subscribeUntilEnd(lifecycleScopeProvider, this::onFavoritesChanged)
    }

    private fun onFavoritesChanged(favoritesEnabled: Boolean) {
        // This is null on the first emission, before any child has been added to the container.
        val currentlyShownView = childFragmentManager.findFragmentById(binding.fragmentContainer.id)
        if (favoritesEnabled) {
            binding.myContentTabLayout.isVisible = true
            if(currentlyShownView == null) {
                // Favorites are opened directly instead of selecting the tab, since selecting
                // the already selected tab does not trigger a change.
                openFavoritesView()
            }
        } else {
            binding.myContentTabLayout.isVisible = false
            // With favorites off the tabs are hidden, so downloads is forced unless it is already
            // shown. Selecting its tab opens it, and the tabs match the content when favorites
            // come back.
            if(currentlyShownView !is DownloadedFragment){
                // setupTabs always adds the download tab, so first() finds it. Selecting it fires
                // the tab listener, which calls openDownloadsView.
                binding.myContentTabLayout.run { (0 until tabCount).mapNotNull(::getTabAt).first { it.id == TAB_ID_DOWNLOAD }.select() }
            }
        }

    }
}
