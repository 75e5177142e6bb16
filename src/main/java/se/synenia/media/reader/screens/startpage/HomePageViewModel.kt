/*
 * Combines the configuration, titles and favourites streams into a HomePageModel published as
 * LiveData, and emits an event on each later change to the titles. Nothing starts until
 * subscribeForHomePageUiState is called; it guards itself so repeated calls keep a single pair of
 * subscriptions, and onCleared disposes both. One checksum is the hash of the start page
 * serialized as JSON; the other is derived from that checksum and the favourite title ids.
 */
package se.synenia.media.reader.screens.startpage

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.serialization.json.Json
import se.synenia.media.reader.activity.calculateStartPageWithTitlesChecksum
import se.synenia.media.reader.screens.startpage.model.HomePageModel
import se.synenia.media.reader.screens.startpage.model.HomePageModel.StartPageContent
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.media.reader.utils.UiOneTimeEvent
import se.synenia.prenly.domain.configuration.model.StartPageConfiguration
import se.synenia.prenly.domain.model.StartPageData
import se.synenia.prenly.domain.serialization.defaultJson
import timber.log.Timber

/**
 * The home tab's state: the configured start page with its checksums, again whenever the app
 * configuration, the titles or the favourite titles change; an event each time new titles arrive.
 */
class HomePageViewModel : ViewModel() {
    private val configurationRepository = ConfigurationRepositoryFactory.getRepo()
    private val titleManager = TitleManagerImpl.getInstance()
    private val uiData = MutableLiveData<HomePageModel>()
    /**
     * The Boolean is always true; only the arrival of an event matters.
     */
    private val uiEvents = MutableLiveData<UiOneTimeEvent<Boolean>>()
    private val subscriptions = CompositeDisposable()

    fun uiData(): LiveData<HomePageModel> = uiData

    fun uiEvents(): LiveData<UiOneTimeEvent<Boolean>> = uiEvents

    /** Once per view model; the activity-scoped model outlives the fragments that call this. */
    fun subscribeForHomePageUiState() {
        // A non-empty composite means the subscriptions already exist; after the first call it
        // holds two.
        if (subscriptions.size() > 0) return
        subscriptions.add(
            Observable.combineLatest(
                configurationRepository.configuration,
                titleManager.observeTitles(),
                titleManager.favoriteTitlesStream(),
            ) { configuration, _, favorites -> homePageModel(configuration, favorites.favoriteTitleIds) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uiData.value = it }, { Timber.e(it, "Home page state failed") })
        )
        // skip(1) drops the first titles emission, so the event fires only for later changes.
        subscriptions.add(
            titleManager.observeTitles().skip(1).observeOn(AndroidSchedulers.mainThread())
                .subscribe { uiEvents.value = UiOneTimeEvent(true) }
        )
    }

    /**
     * An Error configuration gives Error content with both checksums and the preferred title set
     * to null.
     */
    private fun homePageModel(configuration: StartPageConfiguration, favorites: List<Int>) = when (configuration) {
        is StartPageConfiguration.Error -> HomePageModel(StartPageContent.Error(configuration.error), null, null, null)
        is StartPageConfiguration.Success -> {
            // A null start page gives a null checksum, which is still passed into the titles
            // checksum.
            val checksum = configuration.startPage?.let { checksum(it) }
            HomePageModel(
                StartPageContent.Content(configuration.startPage),
                checksum,
                calculateStartPageWithTitlesChecksum(checksum, favorites),
                configurationRepository.userPreferredTitle,
            )
        }
    }

    /**
     * Equal start pages serialize to equal JSON and get the same Int hash, turned into a String;
     * different pages can share a hash.
     */
    private fun checksum(data: StartPageData) =
        Json.defaultJson.encodeToString(StartPageData.serializer(), data).hashCode().toString()

    /**
     * Disposing the composite also disposes anything added to it later.
     */
    override fun onCleared() = subscriptions.dispose()
}
