package se.synenia.media.reader.screens.mycontent

import com.google.android.material.tabs.TabLayout

/** A tab listener that only handles selection. */
fun interface TabSelectListener : TabLayout.OnTabSelectedListener {
    /**
     * Empty defaults leave only onTabSelected to implement, so a lambda works.
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
