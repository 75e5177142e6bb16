/*
 * Reports, as a stream, whether a given title has ads, pairing each answer with the title id it
 * was asked about.
 */
package se.synenia.media.reader.ads.hasadsloader;

import io.reactivex.rxjava3.core.Observable;

public interface HasAdsLoader {
    Observable<HasAdsResult> hasAds(int title);

    class HasAdsResult {
        public final boolean hasAds;
        public final int title;

        public HasAdsResult(int title, boolean hasAds) {
            this.hasAds = hasAds;
            this.title = title;
        }
    }
}
