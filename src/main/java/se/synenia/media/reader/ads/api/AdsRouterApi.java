/*
 * Loads a title's interstitial ads from the repository and picks single ads out of that list.
 * loadInterstitialAd builds on loadInterstitialAds, so a failed repository request reaches it as a
 * failed result rather than as a stream error.
 */
package se.synenia.media.reader.ads.api;

import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd;
import se.synenia.prenly.domain.model.InterstitialAd;
import se.synenia.prenly.domain.model.net.DataResult;

import io.reactivex.rxjava3.core.Observable;

public class AdsRouterApi implements AdsApi {

	@Override
	public Observable<InterstitialAd> loadInterstitialAd(int titleId, String adId) {
		return loadInterstitialAds(titleId).flatMap(result -> {
			TitleInterstitialAd titleAd = result.getData();
			if (titleAd != null) {
				for (InterstitialAd interstitialAd : titleAd.getInterstitialAds()) {
					if (interstitialAd.getId().equals(adId)) {
						return Observable.just(interstitialAd);
					}
				}
			}
			// A result with null data, or with no ad matching adId, emits nothing and completes
			// instead of failing; if ids repeat, the first match in list order wins.
			return Observable.<InterstitialAd>empty();
		});
	}

	@Override
	public Observable<DataResult<TitleInterstitialAd>> loadInterstitialAds(int titleId) {
		Observable<DataResult<TitleInterstitialAd>> interstitialAds = RepositoryFactory.INSTANCE
				.obtainRepo()
				.requestInterstitialAds(titleId);
		// A failed request becomes a failed DataResult
		return interstitialAds.onErrorReturn(DataResult::failure);
	}
}
