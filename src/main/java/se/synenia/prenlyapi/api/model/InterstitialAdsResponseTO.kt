/*
 * Jackson model of the interstitial ads response; an absent list decodes as empty.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class InterstitialAdsResponseTO(@JsonProperty("interstitial_ads") val interstitialAds: List<Ad> = emptyList()) {
    /**
     * One ad: its id, optional portrait and landscape scripts, page number and part.
     */
    data class Ad(
        @JsonProperty("id") val id: String = "",
        @JsonProperty("script_portrait") val scriptPortrait: String? = null,
        @JsonProperty("script_landscape") val scriptLandscape: String? = null,
        @JsonProperty("page_number") val pageNumber: Int? = null,
        @JsonProperty("part") val part: String? = null,
    )
}
