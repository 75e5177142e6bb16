/*
 * Pairs an interstitial ad with a page number.
 */
package se.synenia.media.reader.replica.interstitials

import se.synenia.prenly.domain.model.InterstitialAd

data class InterstitialAdPage(val pageNumber: Int, val ad: InterstitialAd)
