package se.synenia.media.reader.screens.replicaoverview.adapter.viewholder

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import se.synenia.media.reader.R
import se.synenia.media.reader.replica.interstitials.InterstitialAdViewModel
import se.synenia.media.reader.replica.interstitials.loadInterstitialAdWithConsent
import se.synenia.media.reader.replica.interstitials.setupInterstitialView
import se.synenia.media.reader.screens.replicaoverview.adapter.items.InterstitialAdItem

/** An interstitial ad in the page overview, shown with the user's consent; a tap opens it in the replica screen. */
class InterstitialAdViewHolder(
    itemView: View,
    parent: ViewGroup,
    private val interstitialAdViewModel: InterstitialAdViewModel,
) : RecyclerView.ViewHolder(itemView) {
    private val webView: WebView = itemView.findViewById(R.id.web_view)
    private var loading: Job? = null

    init {
        // The ad loads while the item is not yet attached, in the list's lifecycle.
        itemView.setViewTreeLifecycleOwner(parent.findViewTreeLifecycleOwner())
        webView.setupInterstitialView(interceptNavigation = false)
    }

    /**
     * The highlight follows the selected argument; item.isSelected is not read here.
     */
    fun bind(item: InterstitialAdItem, selected: Boolean, clickListener: (InterstitialAdItem) -> Unit) {
        itemView.isActivated = selected
        // Cancels the load started for the item this holder showed before, so an earlier ad cannot
        // land in the rebound view.
        loading?.cancel()
        loading = webView.loadInterstitialAdWithConsent(item.advertisement, interstitialAdViewModel)
        itemView.findViewById<View>(R.id.ad_click_overlay).setOnClickListener { clickListener(item) }
    }
}
