/*
 * Answers whether a title shows interstitial ads by checking its id against the title id list in
 * the app configuration. Each configuration the repository stream emits is mapped to a new
 * HasAdsResult.
 */
package se.synenia.media.reader.ads.hasadsloader;

import java.util.List;

import unnamed.ConfigurationRepository;
import io.reactivex.rxjava3.core.Observable;

public class AppConfigHasAdsLoader implements HasAdsLoader {

    private final ConfigurationRepository configurationRepository;

    public AppConfigHasAdsLoader(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @Override
    public Observable<HasAdsResult> hasAds(int title) {
        return configurationRepository
                .configurationStream
                .map(configuration -> buildHasAdsResult(title, configuration.getInterstitialAdsTitleIds()));
    }

    private static HasAdsResult buildHasAdsResult(int title, List<Integer> titlesWithAds) throws Throwable {
        // A missing list counts as no ads; contains compares boxed Integers with equals, so title
        // 5 matches a stored 5.
        return new HasAdsResult(title, titlesWithAds != null && titlesWithAds.contains(title));
    }
}
