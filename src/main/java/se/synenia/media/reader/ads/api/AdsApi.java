package se.synenia.media.reader.ads.api;

import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd;
import se.synenia.prenly.domain.model.InterstitialAd;
import se.synenia.prenly.domain.model.net.DataResult;

import unnamed.ObservableStream;

public interface AdsApi {
    /**
     * Emits the single ad of the title whose id equals adId, or nothing when no ad matches.
     */
    ObservableStream<InterstitialAd> loadInterstitialAd(int titleId, String adId);
    ObservableStream<DataResult<TitleInterstitialAd>> loadInterstitialAds(int titleId);
}
