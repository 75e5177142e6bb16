/*
 * Hosts a StartPageView in a plain activity, inflated from the start-page fragment's layout, so
 * tests can show parts and reach rows without the fragment. It implements
 * AuthorizationHostActivity by handing every call to a LoginPurchaseLifecycleManager. That manager
 * is observed through the activity lifecycle from onCreate. The activity also records itself as
 * the current activity on every resume.
 */
package se.synenia.media.reader.widget.startpage

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.LoginPurchaseLifecycleManager
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.databinding.FragmentStartPageBinding
import se.synenia.media.reader.dialog.AuthorizationHostActivity
import se.synenia.media.reader.net.authorization.BaseAuthority
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Product
import se.synenia.prenly.domain.model.StartPageData
import se.synenia.prenly.domain.model.startpage.StartPagePart

/** The start page's screen as StartPageFragment fills it: a StartPageView showing the start page's parts. */
class StartPageHost : AppCompatActivity(), AuthorizationHostActivity {
    /**
     * Built as the activity is constructed, before it starts, since the manager is given the
     * activity's result registry.
     */
    private val manager = LoginPurchaseLifecycleManager(this, this, activityResultRegistry)
    /**
     * Assigned in onCreate; reading it before then throws.
     */
    lateinit var startPage: StartPageView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, so the inflated views take the app theme.
        setTheme(R.style.Theme_PrenlyReader)
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(manager)
        startPage = FragmentStartPageBinding.inflate(layoutInflater, null, false).root
        setContentView(startPage)
    }

    override fun onResume() {
        super.onResume()
        SyneniaReaderApplication.setCurrentActivity(this)
    }

    /**
     * Replaces the page's content with the given parts; the checksum and titles strings are passed
     * as written and the last two arguments are null.
     */
    fun show(vararg parts: StartPagePart) = startPage.init("checksum", "titles", StartPageData(parts.toList()), null, null)

    /** The index-th row of the component's list. */
    fun row(index: Int): View = findViewById<RecyclerView>(R.id.articles_list).findViewHolderForAdapterPosition(index)!!.itemView

    /**
     * This and each override below forward their arguments unchanged to the manager.
     */
    override fun startOAuthActivity(uri: Uri) = manager.startOAuthActivity(uri)

    override fun startAuthorityActivity(authority: BaseAuthority?, c: Class<out Activity>?, requestCode: Int, extras: Bundle?) =
        manager.startAuthorityActivity(authority, c, requestCode, extras)

    override fun setDialogIsOpen(isOpen: Boolean) = manager.setDialogIsOpen(isOpen)

    override fun initiatePurchaseFlow(product: Product, offerToken: String?, issueIdentifier: IssueIdentifier) =
        manager.initiatePurchaseFlow(product, offerToken, issueIdentifier)
}
