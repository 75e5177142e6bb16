/*
 * Turns a per-title "has ads" check and an ads API into Observable streams of each title's
 * interstitial ads. interstitialAds takes the loader's results through LoadAdsTransformer. The
 * transformer either emits an ad-less result directly or asks the API for that title's ads.
 * multipleTitlesInterstitialAds runs that stream for several titles at once with coroutines,
 * keeping the first value each one emits.
 */
package se.synenia.media.reader.ads

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.rx3.awaitFirstOrNull
import se.synenia.media.reader.ads.api.AdsApi
import se.synenia.media.reader.ads.hasadsloader.HasAdsLoader
import se.synenia.media.reader.ads.hasadsloader.HasAdsLoader.HasAdsResult
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.InterstitialAd
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

class AdsManager(
  private val adsApi: AdsApi,
  private val hasAdsLoader: HasAdsLoader
) {

  /**
   * hide() wraps the loader's stream so callers get a plain Observable rather than its concrete
   * type.
   */
  private fun hasInterstitialAds(titleId: Int): Observable<HasAdsResult> {
    return hasAdsLoader.hasAds(titleId).hide()
  }

  /**
   * Goes straight to the API without consulting the has-ads loader.
   */
  fun interstitialAd(titleId: Int, interstitialAdId: String): Observable<InterstitialAd> {
    return adsApi.loadInterstitialAd(titleId, interstitialAdId)
  }

  fun interstitialAds(titleId: Int): Observable<TitleInterstitialAd> {
    return hasInterstitialAds(titleId)
      .compose(LoadAdsTransformer())
      .hide()
  }

  // Titles without ads get an empty result; otherwise the ads are loaded, falling back to an empty list.
  inner class LoadAdsTransformer : ObservableTransformer<HasAdsResult, TitleInterstitialAd> {
    override fun apply(upstream: Observable<HasAdsResult>): ObservableSource<TitleInterstitialAd> {
      // Every upstream HasAdsResult starts its own inner stream, and flatMap merges them, so
      // results for several emissions may interleave.
      return upstream.flatMap { hasAdsResult: HasAdsResult ->
        val title = hasAdsResult.title
        if (!hasAdsResult.hasAds) {
          return@flatMap Observable.just(TitleInterstitialAd(title))
        }
        // A response whose data is null still emits a value, with an empty ad list.
        adsApi.loadInterstitialAds(title).map { result ->
          result.data ?: TitleInterstitialAd(title, arrayListOf())
        }
      }
    }
  }

  // Loads the ads of all titles concurrently and skips titles that produced no result.
  suspend fun multipleTitlesInterstitialAds(titleIds: List<Int>): List<TitleInterstitialAd> {
    return coroutineScope {
      titleIds.map { titleId ->
        async {
          // Only the first emission is awaited; a stream that completes empty gives null, which
          // filterNotNull drops. Results keep the order of titleIds, and a failure in any one
          // cancels the rest and is rethrown.
          interstitialAds(titleId).awaitFirstOrNull()
        }
      }.awaitAll().filterNotNull()
    }
  }
}
