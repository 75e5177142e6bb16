package se.synenia.media.reader.screens.startpage.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import se.synenia.media.reader.fragment.WebFragment
import se.synenia.media.reader.screens.archive.ArchiveFragment
import se.synenia.media.reader.screens.mycontent.MyContentFragment
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserFragment
import se.synenia.media.reader.screens.settings.SettingsFragment
import se.synenia.media.reader.screens.startpage.StartPageFragment
import se.synenia.media.reader.screens.startpage.model.TabPage
import se.synenia.media.reader.screens.startpage.model.TabPage.TabPageType
import se.synenia.media.reader.screens.titlesoverview.TitlesOverviewFragment

/**
 * The start page's tabs as pages of its pager, one fragment for each tab page; the fragments tell
 * the scroll listener how far their content is scrolled.
 */
class StartPageAdapter(
    private val activity: FragmentActivity,
    private val onContentScrolled: OnStarPageFragmentContentScrolled,
) : FragmentStateAdapter(activity) {
    fun interface OnStarPageFragmentContentScrolled {
        fun onScrolled(scrollPos: Int)
    }

    private var tabPages = emptyList<TabPage>()

    fun setTabPages(tabPages: List<TabPage>) {
        this.tabPages = tabPages
        // The whole list is reported as changed.
        notifyDataSetChanged()
    }

    override fun getItemCount() = tabPages.size

    override fun createFragment(position: Int): Fragment {
        val tabPage = tabPages[position]
        // A tab without a name uses its type's fallback string.
        val label = tabPage.name ?: activity.getString(tabPage.fallbackNameResourceId)
        return when (tabPage.type) {
            TabPageType.START -> StartPageFragment.newInstance().apply { setOnContentScrolledListener(onContentScrolled) }
            TabPageType.ARCHIVE -> ArchiveFragment.newInstance(label).apply { setOnContentScrolledListener(onContentScrolled) }
            TabPageType.MY_CONTENT -> MyContentFragment.newInstance(label).apply { onContentScrolledListener = onContentScrolled }
            TabPageType.TITLE_PAGE -> TitlesOverviewFragment().apply { setLabelParam(label); onContentScrolledListener = onContentScrolled }
            // The podcasts and settings pages get no scroll listener.
            TabPageType.PODCASTS -> PodcastBrowserFragment()
            // A custom tab must carry customTabProperties, or !! throws.
            TabPageType.CUSTOM -> WebFragment.newInstance(label, tabPage.customTabProperties!!)
                .apply { setOnContentScrolledListener(onContentScrolled) }
            TabPageType.SETTINGS -> SettingsFragment().apply { setLabelParam(label) }
        }
    }

    /** The position of the first tab of the type, or -1. */
    fun getPositionFromTabType(type: TabPageType) = tabPages.indexOfFirst { it.type == type }

    /** The position of the tab with the id, or -1. */
    fun getPositionFromId(id: String?) = tabPages.indexOfFirst { it.id == id }

    /**
     * Returns false for a position outside the list instead of throwing.
     */
    fun isPositionACustomTab(position: Int) = tabPages.getOrNull(position)?.type == TabPageType.CUSTOM

    /** The tag under which the pager adds the page's fragment. */
    fun getFragmentTagByPosition(position: Int) = "f" + getItemId(position)

    /** The page's fragment once the pager has made it, else null. */
    fun getFragmentByPosition(position: Int): Fragment? =
        activity.supportFragmentManager.findFragmentByTag(getFragmentTagByPosition(position))

    /**
     * A null or unknown id gives position -1 and tag "f-1", which no page has, so the result is
     * null.
     */
    fun getFragmentById(id: String?): Fragment? = getFragmentByPosition(getPositionFromId(id))
}
