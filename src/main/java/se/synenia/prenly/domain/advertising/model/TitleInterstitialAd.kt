package se.synenia.prenly.domain.advertising.model

import se.synenia.prenly.domain.model.InterstitialAd

/** The interstitial ads of one title; a title without ads has an empty list. */
data class TitleInterstitialAd(
    val titleId: Int,
    val interstitialAds: List<InterstitialAd> = emptyList(),
)
