package se.synenia.prenly.domain.model

/**
 * One interstitial ad: HTML scripts for portrait and landscape (either may be missing), shown
 * after the page numbered pageNumber, in the part named part (any part when null).
 */
data class InterstitialAd(
    val id: String,
    val scriptPortrait: String?,
    val scriptLandscape: String?,
    val pageNumber: Int? = null,
    val part: String? = null,
)
