package se.synenia.media.reader.ads.hasadsloader;

import unnamed.ObservableStream;

public interface HasAdsLoader {
    ObservableStream<HasAdsResult> hasAds(int title);

    /**
     * Pairs the answer with its title so that consumers can tell which request a result belongs
     * to.
     */
    class HasAdsResult {
        public final boolean hasAds;
        public final int title;

        public HasAdsResult(int title, boolean hasAds) {
            this.hasAds = hasAds;
            this.title = title;
        }
    }
}
