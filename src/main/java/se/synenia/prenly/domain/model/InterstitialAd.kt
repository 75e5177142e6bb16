package se.synenia.prenly.domain.model

/** One interstitial ad: HTML scripts for portrait and landscape; either may be missing. */
data class InterstitialAd(
    val id: String,
    val scriptPortrait: String?,
    val scriptLandscape: String?,
)
