/*
 * Contract for fetching interstitial ads as RxJava streams: one ad picked by id within a title, or
 * all of a title's interstitial ads wrapped in a DataResult.
 */
package se.synenia.media.reader.ads.api;

import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd;
import se.synenia.prenly.domain.model.InterstitialAd;
import se.synenia.prenly.domain.model.net.DataResult;

import io.reactivex.rxjava3.core.Observable;

public interface AdsApi {
    Observable<InterstitialAd> loadInterstitialAd(int titleId, String adId);
    Observable<DataResult<TitleInterstitialAd>> loadInterstitialAds(int titleId);
}
