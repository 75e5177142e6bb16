/*
 * Effect asking to open the tapped interstitial ad item.
 */
package se.synenia.media.reader.screens.replicaoverview.effect

import se.synenia.media.reader.screens.replicaoverview.adapter.items.InterstitialAdItem

data class OpenInterstitialAdEffect(val interstitialAdItem: InterstitialAdItem)
