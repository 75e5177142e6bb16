package se.synenia.media.reader.ads

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.ads.api.AdsRouterApi
import se.synenia.media.reader.ads.hasadsloader.AppConfigHasAdsLoader
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import unnamed.ConfigurationRepository
import se.synenia.media.reader.BareApplication

/** Interstitial ads for a title: the app config says which titles have them, the API gives them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class AdsManagerTest {
    @get:Rule
    val backend = StandInBackend()

    @Test
    fun `a title the config lists gets its ads from the API, any other title none`() {
        val configuration = KoinJavaComponent.get<ConfigurationRepository>(ConfigurationRepository::class.java)
        // Only interstitialAdsTitleIds is set, and the same repository instance goes to the
        // loader, so this list is what the loader reads.
        configuration.setConfiguration(AppConfigurationStorage(interstitialAdsTitleIds = listOf(1, 2)))
        val ads = AdsManager(AdsRouterApi(), AppConfigHasAdsLoader(configuration))

        assertEquals(listOf("mp-ad-1"), ads.interstitialAds(1).blockingFirst().interstitialAds.map { it.id })
        assertEquals("mp-ad-1", ads.interstitialAd(1, "mp-ad-1").blockingFirst().id)
        // Listed but without ads on the server, and not listed at all.
        assertEquals(TitleInterstitialAd(2), ads.interstitialAds(2).blockingFirst())
        // Title 3 is left out of the config, yet the result equals the same bare value as title
        // 2's empty answer.
        assertEquals(TitleInterstitialAd(3), ads.interstitialAds(3).blockingFirst())
    }
}
