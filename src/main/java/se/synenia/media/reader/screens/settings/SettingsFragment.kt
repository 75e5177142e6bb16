/*
 * Builds the settings page from its layout. onViewCreated styles the top bar and wires the fixed
 * rows to login, logout, the CMP dialog, the mobile-data switch and the licences screen. onResume
 * subscribes to the login state combined with the titles, and each emission rebuilds row
 * visibility and the per-title download switches in showRows. The titleSwitches map is refilled on
 * every rebuild and is what storeAutomaticDownloads reads whenever a switch changes, so it matches
 * the switches on screen.
 */
package se.synenia.media.reader.screens.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import autodispose2.AutoDispose
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import org.koin.android.ext.android.inject
import se.synenia.media.reader.R
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.fragment.TopBarLabelFragment
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.screens.settings.licenses.LicensesActivity
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.utils.Preferences
import se.synenia.prenly.domain.model.Title
import unnamed.UserManagerProvider

/**
 * The settings tab: logging in or out, the privacy choices, the titles downloaded automatically
 * and whether over mobile data, and the licences. Login shows only where the configuration offers
 * it, privacy settings only with a CMP.
 */
class SettingsFragment : TopBarLabelFragment(R.layout.fragment_settings) {
    private val userManagerProvider: UserManagerProvider by inject()
    /**
     * Created per fragment instance, not injected; it supplies the mobile-data flag and the stored
     * offline title ids.
     */
    private val automaticDownloadManager = AutomaticDownloadManagerImpl(AutomaticDownloadStorage())
    /**
     * Maps a title id to its switch, in insertion order; showRows clears and refills it.
     */
    private val titleSwitches = LinkedHashMap<Int, CompoundButton>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.top_bar).setBackgroundColor(Preferences.getTopbarColor(context))
        view.findViewById<TextView>(R.id.title_label).apply {
            setTextColor(Preferences.getTopbarTextColor(context))
            text = getFragmentLabel(R.string.tab_title_settings)
        }
        // The authority is looked up on each tap, not kept.
        view.findViewById<View>(R.id.settings_login).setOnClickListener { AuthorityFactory.getAuthority().login() }
        view.findViewById<View>(R.id.settings_logout).setOnClickListener { AuthorityFactory.getAuthority().logout() }
        view.findViewById<View>(R.id.settings_privacy).setOnClickListener {
            ConsentManagementModuleHolder.displayCmpSettingsDialog(requireActivity())
        }
        view.findViewById<CompoundButton>(R.id.settings_mobile_data).apply {
            // Set before the listener is attached, so the initial value is not written back.
            isChecked = automaticDownloadManager.silentPushUseMobileData
            setOnCheckedChangeListener { _, checked -> automaticDownloadManager.setSilentPushUseMobileData(checked) }
        }
        view.findViewById<View>(R.id.settings_licenses).setOnClickListener {
            startActivity(Intent(requireContext(), LicensesActivity::class.java))
        }
    }

    /** While the page is shown, its rows follow the login, the configuration and the titles. */
    override fun onResume() {
        super.onResume()
        // combineLatest waits for both streams to emit once before the first showRows call; after
        // that, any change in either rebuilds the rows.
        Observable.combineLatest(userManagerProvider.loginState(), TitleManagerImpl.getInstance().observeTitles(), ::Pair)
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(lifecycleScopeProvider))
            .subscribe { (loggedIn, titles) -> showRows(loggedIn, titles) }
    }

    private fun showRows(loggedIn: Boolean, titles: List<Title>) {
        val view = requireView()
        // Read on every emission instead of once, so it follows a configuration change at the next
        // login or title change.
        val hasLogin = AuthorityFactory.getAuthority().hasLogin()
        // When login exists, exactly one of login and logout is visible; when it does not, neither
        // is.
        view.findViewById<View>(R.id.settings_login).isVisible = hasLogin && !loggedIn
        view.findViewById<View>(R.id.settings_logout).isVisible = hasLogin && loggedIn
        view.findViewById<View>(R.id.settings_privacy).isVisible = ConsentManagementModuleHolder.isCmpEnabled()
        val list = view.findViewById<LinearLayout>(R.id.settings_automatic_download_titles)
        // Old switches and their map entries go first, so a rebuild leaves no stale titles.
        list.removeAllViews()
        titleSwitches.clear()
        val offlineTitles = automaticDownloadManager.offlineTitles
        for (title in titles.filter { it.isVisibleInAutomaticDownloads() }) {
            val switch = layoutInflater.inflate(R.layout.item_settings_switch, list, false) as CompoundButton
            switch.text = title.name
            // The checked state is set before the listener, so building the list stores nothing.
            switch.isChecked = title.id in offlineTitles
            switch.setOnCheckedChangeListener { _, _ -> storeAutomaticDownloads() }
            list.addView(switch)
            titleSwitches[title.id] = switch
        }
        // The whole section hides when no title qualifies, for example when the titles list is
        // empty.
        view.findViewById<View>(R.id.settings_automatic_download).isVisible = titleSwitches.isNotEmpty()
    }

    /** Registers the checked titles for automatic download, or unregisters when none is checked. */
    private fun storeAutomaticDownloads() {
        // Reads every switch each time, so one toggle stores the full set; for example, title 3 on
        // and title 7 off stores {3}.
        val titleIds = titleSwitches.filterValues { it.isChecked }.keys
        // Recorded on every change, including unchecking every title.
        Preferences.setUserSetOfflineTitles(true)
        val change = if (titleIds.isEmpty()) automaticDownloadManager.unregisterAutomaticDownload()
            else automaticDownloadManager.registerAutomaticDownload(HashSet(titleIds))
        change.subscribe()
    }
}
