/*
 * Builds a dialog from the values set by newInstance, then fills its product list asynchronously.
 * Two billing queries run together, and when both return, the main thread adds one button per
 * product. Each button hands the chosen product to the host activity and closes the dialog.
 * Closing by any path tells the host that no dialog is open any longer.
 */
package se.synenia.media.reader.dialog

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import autodispose2.AutoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider
import com.android.billingclient.api.ProductDetails
import com.bumptech.glide.Glide
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import se.synenia.media.reader.R
import se.synenia.media.reader.base.ui.dialog.ModalDialog
import se.synenia.media.reader.billing.BillingManager
import se.synenia.media.reader.billing.ConsumablePriceComparator
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media

/**
 * Offers what gives access to a locked issue: the store's single-issue products (cheapest first)
 * and subscription offers for its title, and login for those who already have access. The host
 * activity runs a chosen purchase; onRetry runs after a login.
 */
class PurchaseModalDialog : ModalDialog() {
    private var issueIdentifier: IssueIdentifier? = null
    private var thumbnail: Media? = null
    private var name: String? = null
    private var onRetry: Runnable? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.dialog_purchase, container, false)
        // A null name leaves the title empty.
        ViewCompat.requireViewById<TextView>(view, R.id.title_label).text = name
        // Without a thumbnail URL, the image view keeps whatever the layout gives it.
        thumbnail?.url?.let { Glide.with(this).load(it).into(ViewCompat.requireViewById<ImageView>(view, R.id.thumbnail)) }
        val authority = AuthorityFactory.getAuthority()
        ViewCompat.requireViewById<Button>(view, R.id.login_button).apply {
            visibility = if (authority.hasLogin() && !UserManager.isLoggedIn()) View.VISIBLE else View.GONE
            setOnClickListener {
                // Dismisses first, then starts login. onRetry runs from the login callback, so a
                // retry follows only a login that calls back.
                dismiss()
                authority.login { onRetry?.run() }
            }
        }
        ViewCompat.requireViewById<Button>(view, R.id.close_button).setOnClickListener { dismiss() }
        // Without an issue identifier, no store query runs and the message label keeps its layout
        // text.
        issueIdentifier?.let { loadProducts(view, it) }
        return view
    }

    private fun loadProducts(view: View, issueIdentifier: IssueIdentifier) {
        val message = ViewCompat.requireViewById<TextView>(view, R.id.message_label)
        val productList = ViewCompat.requireViewById<LinearLayout>(view, R.id.product_list)
        val billing = BillingManager.instance
        // zip waits for both queries; if either fails, only the error branch runs and no buttons
        // are added. AutoDispose drops the result once the dialog's lifecycle ends.
        Single.zip(
            billing.queryAvailableConsumableDetails(issueIdentifier),
            billing.queryAvailableSubscriptionDetails(issueIdentifier)
        ) { consumables, offers -> consumables to offers }
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({ (consumables, offers) ->
                message.visibility = View.GONE
                // Consumables are ordered by ConsumablePriceComparator with its flag true, and the
                // buttons follow that order.
                for (product in consumables.sortedWith(ConsumablePriceComparator(true))) {
                    val price = product.oneTimePurchaseOfferDetails?.formattedPrice
                    addButton(productList, getString(R.string.purchase_buy_issue, price)) {
                        buy(product, null, issueIdentifier)
                    }
                }
                for (offer in offers) {
                    // The last pricing phase is the recurring one. For phases of a free trial then
                    // a monthly price, the button shows the monthly price.
                    val price = offer.offer.pricingPhases.pricingPhaseList.last().formattedPrice
                    addButton(productList, getString(R.string.purchase_subscribe, price)) {
                        buy(offer.product, offer.offer.offerToken, issueIdentifier)
                    }
                }
            }, {
                // The message label stays visible and now says the store is unavailable.
                message.setText(R.string.purchase_store_unavailable)
            })
    }

    private fun addButton(parent: LinearLayout, text: String, onClick: () -> Unit) {
        parent.addView(Button(parent.context).apply {
            this.text = text
            setOnClickListener { onClick() }
        })
    }

    private fun buy(product: ProductDetails, offerToken: String?, issueIdentifier: IssueIdentifier) {
        (activity as? AuthorizationHostActivity)?.initiatePurchaseFlow(product, offerToken, issueIdentifier)
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        (activity as? AuthorizationHostActivity)?.setDialogIsOpen(false)
        super.onDismiss(dialog)
    }

    override fun getDialogTag() = TAG

    companion object {
        const val TAG = "PurchaseModalDialog"

        @JvmStatic
        fun newInstance(issueIdentifier: IssueIdentifier?, thumbnail: Media?, name: String?, onRetry: Runnable) =
            PurchaseModalDialog().also {
                it.issueIdentifier = issueIdentifier
                it.thumbnail = thumbnail
                it.name = name
                it.onRetry = onRetry
            }
    }
}
