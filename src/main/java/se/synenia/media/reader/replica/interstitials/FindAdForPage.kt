package se.synenia.media.reader.replica.interstitials

import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd

/**
 * The title's ads placed after one of the pages (in the part, for ads tied to a part), other
 * than those in excludedAdIds.
 */
fun TitleInterstitialAd.findAdForPage(partName: String, pageNumbers: List<Int>, excludedAdIds: List<String>): List<InterstitialAdPage> =
    interstitialAds.filter { ad ->
        ad.pageNumber in pageNumbers && (ad.part == null || ad.part == partName) && ad.id !in excludedAdIds
    }.map { InterstitialAdPage(it.pageNumber!!, it) }
