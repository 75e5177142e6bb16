/*
 * Builds the subscription dialog's buttons from the current state. The link button appears only
 * when the custom content gives a subscription URL for the first configured locale. The login
 * button appears only when the authority supports login and nobody is logged in. Every button
 * closes the dialog.
 */
package se.synenia.media.reader.dialog

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import android.widget.Button
import se.synenia.media.reader.R
import se.synenia.media.reader.base.ui.dialog.ModalDialog
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.CustomContentCollectionUtil
import se.synenia.media.reader.web.showCustomTabs

/**
 * Tells that the content needs a subscription: links to the subscription page the custom content
 * names, and offers login to those who already subscribe.
 */
class SubscriptionModalDialog : ModalDialog() {

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.dialog_subscription, container, false)
        // locales[0] is the user's top preferred locale.
        val locale = resources.configuration.locales[0]
        val url = CustomContentCollectionUtil.getUrl("external_link_subscription", locale)
        ViewCompat.requireViewById<Button>(view, R.id.subscription_link).apply {
            // A null or empty URL hides the button, so the click never parses a missing URL.
            visibility = if (url.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                context.showCustomTabs(Uri.parse(url))
                dismiss()
            }
        }
        val authority = AuthorityFactory.getAuthority()
        ViewCompat.requireViewById<Button>(view, R.id.login_button).apply {
            visibility = if (authority.hasLogin() && !UserManager.isLoggedIn()) View.VISIBLE else View.GONE
            setOnClickListener {
                dismiss()
                // Unlike the purchase dialog, login here has no callback, so nothing is retried
                // after it.
                authority.login()
            }
        }
        ViewCompat.requireViewById<Button>(view, R.id.close_button).setOnClickListener { dismiss() }
        return view
    }

    override fun getDialogTag() = TAG

    companion object {
        const val TAG = "SubscriptionModalDialog"

        @JvmStatic
        fun newInstance() = SubscriptionModalDialog()
    }
}
