package se.synenia.media.reader.replica.interstitials

import se.synenia.media.reader.consentmanagement.ConsentManagementReport
import se.synenia.media.reader.consentmanagement.isNoCmp
import se.synenia.prenly.domain.consentmanagement.Cmp

/** Interstitial ads are shown without a consent management, or with the user's consent to marketing. */
fun ConsentManagementReport.allowsInterstitialAds(): Boolean =
    isNoCmp() || purposeConsentsStatus?.get(Cmp.Purpose.MARKETING.id) == true
