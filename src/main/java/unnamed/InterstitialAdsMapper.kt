/*
 * Turns an interstitial ads response into a TitleInterstitialAd that carries the title id this
 * mapper was built with.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.InterstitialAd
import se.synenia.prenlyapi.api.model.InterstitialAdsResponseTO

/** The interstitial ads of the title asked for. */
class InterstitialAdsMapper(private val titleId: Int) : Function<InterstitialAdsResponseTO, TitleInterstitialAd> {
    /**
     * Each ad keeps its id, portrait and landscape scripts, page number and part, in response
     * order.
     */
    override fun apply(response: InterstitialAdsResponseTO): TitleInterstitialAd =
        TitleInterstitialAd(titleId, response.interstitialAds.map { InterstitialAd(it.id, it.scriptPortrait, it.scriptLandscape, it.pageNumber, it.part) })
}
