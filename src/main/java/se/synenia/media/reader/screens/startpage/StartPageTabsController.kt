/*
 * Builds a bottom navigation bar of start page tabs and moves tabs beyond the bar's capacity into
 * a popup menu, which a final "more" item opens. setupTabBar must run first. It clears earlier
 * state, fills the page map and the overflow tint maps, and adds items whose ids equal their tab
 * indexes. Taps on the bar or the popup pass the tab page id to onTabSelected or onTabReselected.
 * checkMenuItem marks the current tab from outside and keeps the "more" item and the popup's
 * checked items in step.
 */
package se.synenia.media.reader.screens.startpage

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.internal.view.SupportMenuItem
import androidx.core.view.forEach

import com.google.android.material.bottomnavigation.BottomNavigationView

import se.synenia.media.reader.base.R
import se.synenia.media.reader.config.ColorStringValueWithDefaultColorResource
import se.synenia.media.reader.screens.startpage.model.TabPage

import androidx.appcompat.R as AppCompatR

internal class StartPageTabsController(
    private val context: Context,
    private val tabBar: BottomNavigationView,
    private val onTabSelected: (tabPageId: String?) -> Unit,
    private val onTabReselected: (tabPageId: String?) -> Unit
) {
    private val itemDeselectedColor: Int = ContextCompat.getColor(context, R.color.tabbarNonselectedItemTextDefault)

    private val overflowTabIcon: Drawable? = run {
        // obtainStyledAttributes expects its attribute array in ascending order, hence the sort.
        // The typed array is recycled even when no drawable was found, because also runs on a null
        // receiver too.
        val typedArray = context.obtainStyledAttributes(
            null,
            intArrayOf(
                AppCompatR.attr.srcCompat,
                android.R.attr.src
            ).sortedArray(),
            AppCompatR.attr.actionOverflowButtonStyle,
            AppCompatR.style.Widget_AppCompat_ActionButton_Overflow
        )
        val drawable = runCatching {
            typedArray.getDrawable(typedArray.getIndex(0))
                ?: typedArray.getDrawable(typedArray.getIndex(1))
        }.getOrNull()

        drawable
            .also { typedArray.recycle() }
            ?: ContextCompat.getDrawable(context, AppCompatR.drawable.abc_ic_menu_overflow_material)
    }

    /**
     * Keys are the STATE_CHECKED and STATE_UNCHECKED instances themselves. IntArray keys compare
     * by identity, so lookups must pass those same arrays.
     */
    private val overflowTabIconStateTint = HashMap<IntArray, ColorStateList>()
    private val overflowTabTextStateTint = HashMap<IntArray, ForegroundColorSpan>()
    private val overflowPopupMenu = PopupMenu(context, tabBar).apply {
        setForceShowIcon(true)
    }
    /**
     * Maps each menu item id, which is the tab index, to its page for both bar and popup items, so
     * its size is the total tab count.
     */
    private val tabIndexToTabPageId: HashMap<Int, TabPage> = HashMap()

    init {
        // Returning false for the "more" item leaves the bar's checked item unchanged while the
        // popup opens.
        tabBar.setOnItemSelectedListener(::handleTabOrMoreSelected)
        tabBar.setOnItemReselectedListener(::handleItemReselected)
        overflowPopupMenu.setOnMenuItemClickListener(::handleItemSelected)
    }

    /**
     * For example, with maxItemCount 5 and 7 tabs, indexes 0 to 3 sit in the bar and 4 to 6 in the
     * popup. Then tabIndex 5 checks the "more" item at bar position 4 and popup item 5, while
     * tabIndex 2 checks bar position 2 and unchecks all popup items. With exactly 5 tabs there is
     * no popup, and the index maps straight to a bar position.
     */
    fun checkMenuItem(tabIndex: Int) {
        val shouldSelectMoreTabIfMoreThanOneVisible =
            tabIndexToTabPageId.size > tabBar.maxItemCount && tabIndex >= tabBar.maxItemCount - 1
        if (shouldSelectMoreTabIfMoreThanOneVisible) {
            tabBar.menu.getItem(tabBar.maxItemCount - 1).isChecked = true
            checkOverflowMenuItemById(overflowPopupMenu, tabIndex)
        } else {
            tabBar.menu.getItem(tabIndex).isChecked = true
            uncheckAllOverflowMenuItems(overflowPopupMenu)
        }
        overflowPopupMenu.dismiss()
    }

    fun setupTabBar(tabPagesModel: StartPageModel.Success.TabPagesModel) {
        // Clean up previous menu items/state first, if any
        val menu = tabBar.menu.apply {
            clear()
        }
        overflowPopupMenu.apply {
            dismiss()
            menu.apply {
                clear()
            }
        }
        tabIndexToTabPageId.clear()
        overflowTabIconStateTint.clear()
        overflowTabTextStateTint.clear()

        val itemColor = createTabBarItemColor(tabPagesModel.tabBarSelectedTextColor)
        if (tabPagesModel.tabPages.size > tabBar.maxItemCount) {
            // Enable items to have individual overflow popup menu item tint state
            // to avoid having to treat the whole dropdown as either selected or not.
            // These must be filled before adding items below.
            for (state in arrayOf(STATE_CHECKED, STATE_UNCHECKED)) {
                // Takes the checked and unchecked colors from the list given to the bar, so popup
                // items match bar items.
                itemColor.getColorForState(state, itemDeselectedColor).let { color ->
                    overflowTabIconStateTint[state] = ColorStateList.valueOf(color)
                    overflowTabTextStateTint[state] = ForegroundColorSpan(color)
                }
            }
            tabPagesModel.tabPages.forEachIndexed { index, tabPage ->
                // If there are more tab pages than fit in the bar, fill the bar up to one less than its capacity...
                if (index < (tabBar.maxItemCount - 1)) {
                    // ...to leave room for the "more" menu item here.
                    addTabBarItem(menu, tabPage, index)
                } else {
                    // ...add further tab pages as items to the "more" dropdowns overflow menu instead.
                    addTabBarItem(overflowPopupMenu.menu, tabPage, index).also {
                        // Popup items start unchecked, so their title and icon carry the
                        // deselected color before any selection.
                        applyOverflowMenuItemState(it, STATE_UNCHECKED)
                    }
                }
            }
            // Show the "more" tab with the overflow icon when there are more tab pages than fit in the bar
            menu.add(
                0,
                ID_MENU_MORE,
                tabBar.maxItemCount - 1,
                R.string.more
            ).setIcon(overflowTabIcon)
        } else {
            tabPagesModel.tabPages.forEachIndexed { index, tabPage ->
                addTabBarItem(menu, tabPage, index)
            }
        }

        with(tabBar) {
            visibility = View.VISIBLE
            setBackgroundColor(
                tabPagesModel.tabBarBackgroundColor.resolveColor(context)
            )
            itemTextColor = itemColor
            itemIconTintList = itemColor
        }
    }

    /**
     * The tab index serves as both item id and order, and the handlers use it to look the page up.
     * A null page name falls back to its string resource.
     */
    private fun addTabBarItem(menu: Menu, tabPage: TabPage, tabIndex: Int): MenuItem {
        tabIndexToTabPageId[tabIndex] = tabPage

        return menu.add(
            0,
            tabIndex,
            tabIndex,
            tabPage.name ?: context.getString(tabPage.fallbackNameResourceId)
        ).apply {
            icon = ContextCompat.getDrawable(context, tabPage.icon)
        }
    }

    /**
     * Skips items already in the wanted state, so repeated checks don't rebuild title spans.
     */
    private fun checkOverflowMenuItem(item: MenuItem, checked: Boolean) {
        if (item.isChecked == checked) {
            return
        }
        item.isChecked = checked
        applyOverflowMenuItemState(item, if (checked) STATE_CHECKED else STATE_UNCHECKED)
    }

    private fun checkOverflowMenuItemById(popupMenu: PopupMenu, itemId: Int) {
        popupMenu.menu.apply {
            forEach {
                checkOverflowMenuItem(it, it.itemId == itemId)
            }
        }
    }

    private fun uncheckAllOverflowMenuItems(popupMenu: PopupMenu) {
        popupMenu.menu.apply {
            forEach {
                checkOverflowMenuItem(it, false)
            }
        }
    }

    /**
     * getValue throws unless the tint maps hold the state, and setupTabBar fills them only when
     * tabs overflow. A plain MenuItem below API 26 keeps its icon untinted.
     */
    private fun applyOverflowMenuItemState(item: MenuItem, state: IntArray) {
        val colorStateList = overflowTabIconStateTint.getValue(state)
        if (item is SupportMenuItem) {
            item.setIconTintList(colorStateList)
        } else if (Build.VERSION.SDK_INT >= 26) {
            item.setIconTintList(colorStateList)
        }

        // Removes every existing span before adding the state's color span, so a title never
        // carries both colors.
        item.title = item.title?.let {
            (it as? SpannableString ?: SpannableString(it)).apply {
                getSpans(0, length, Any::class.java).forEach { span ->
                    removeSpan(span)
                }
                setSpan(overflowTabTextStateTint.getValue(state), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
    }

    private fun createTabBarItemColor(
        tabBarSelectedTextColor: ColorStringValueWithDefaultColorResource
    ): ColorStateList {
        // ColorStateList uses the first spec matching an item's state. Each item is either checked
        // or not, so one of the two colors always applies.
        return ColorStateList(
            arrayOf(
                STATE_CHECKED,
                STATE_UNCHECKED
            ),
            intArrayOf(
                tabBarSelectedTextColor.resolveColor(context),
                itemDeselectedColor
            )
        )
    }

    /**
     * Handles popup clicks, where an already checked item counts as a reselection. When a page is
     * found, that popup item becomes the only checked one.
     */
    private fun handleItemSelected(menuItem: MenuItem): Boolean {
        return if (menuItem.isChecked) {
            handleTabReselected(menuItem)
        } else {
            handleTabSelected(menuItem)
        }.also { handled ->
            if (handled) {
                checkOverflowMenuItemById(overflowPopupMenu, menuItem.itemId)
            }
        }
    }

    /**
     * Returns false when the id maps to no page, and the callback is not called.
     */
    private fun handleTabSelected(menuItem: MenuItem): Boolean {
        return tabIndexToTabPageId[menuItem.itemId]?.let { tabPage ->
            onTabSelected.invoke(tabPage.id)
            true
        } ?: false
    }

    private fun handleItemReselected(menuItem: MenuItem) {
        handleTabOrMoreReselected(menuItem)
    }

    private fun handleTabReselected(menuItem: MenuItem): Boolean {
        return tabIndexToTabPageId[menuItem.itemId]?.let { tabPage ->
            onTabReselected.invoke(tabPage.id)
            true
        } ?: false
    }

    private fun handleTabOrMoreReselected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            ID_MENU_MORE -> {
                overflowPopupMenu.show()

                return false
            }
            else -> handleTabReselected(menuItem)
        }
    }

    /**
     * Selecting "more" only opens the popup. Other items fire onTabSelected with their page id.
     */
    private fun handleTabOrMoreSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            ID_MENU_MORE -> {
                overflowPopupMenu.show()

                return false
            }
            else -> handleTabSelected(menuItem)
        }
    }

    private companion object {
        private val STATE_CHECKED = intArrayOf(android.R.attr.state_checked)
        private val STATE_UNCHECKED = intArrayOf(-android.R.attr.state_checked)

        /**
         * Int.MIN_VALUE cannot clash with tab item ids, which are non-negative indexes.
         */
        private const val ID_MENU_MORE = Int.MIN_VALUE
    }
}
