package unnamed

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.serialization.json.Json
import org.joda.time.LocalDate
import org.koin.java.KoinJavaComponent
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.configuration.model.ArchiveConfiguration
import se.synenia.prenly.domain.configuration.model.StartPageConfiguration
import se.synenia.prenly.domain.configuration.model.TitlePageConfiguration
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.model.AppConfig
import se.synenia.prenly.domain.model.Auth
import se.synenia.prenly.domain.model.InAppProduct
import se.synenia.prenly.domain.model.UserPreferredTitle
import se.synenia.prenly.domain.reporting.model.Statistics
import se.synenia.prenly.domain.serialization.defaultJson
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import se.synenia.storage.model.appconfig.RatingSystemStorage

/** The app configuration from the server, kept on the device between starts. */
class ConfigurationRepository {
    /**
     * The stale flag lives in shared preferences, so a configuration marked stale is fetched from
     * the server even after a restart.
     */
    @JvmField
    val configurationCache = ConfigurationCache()

    /**
     * Holds the last configuration set, so late subscribers get it at once; value stays null until
     * the first setConfiguration.
     */
    private val configurations = BehaviorSubject.create<AppConfigurationStorage>()

    /** The configuration the app runs with, again whenever a new one is set. */
    @JvmField
    val configurationStream: Observable<AppConfigurationStorage> = configurations.hide()

    /** Whether the app may ask for ratings, from the current configuration once there is one. */
    val ratingSystem: Maybe<RatingSystemStorage> get() = configurations.firstElement().map { it.ratingSystem }

    /** What analytics reports with: the statistics modules, the app's name and its web address. */
    val analyticsSettings: Observable<Triple<Statistics, String?, String?>>
        get() = configurations.map { Triple(it.toStatistics(), it.appName, it.appBaseUrl) }

    /** The consent management the configuration selects, again whenever a new one is set. */
    val cmp: Observable<Cmp> get() = configurations.map { it.cmp.toCmp() }

    /**
     * Kept apart from configurations so an Error can reach the start page while no configuration
     * exists.
     */
    private val startPages = BehaviorSubject.create<StartPageConfiguration>()

    /** The start page, tabs and colours of the configuration; an Error while the app has none. */
    val configuration: Observable<StartPageConfiguration> = startPages.hide()

    /** The current configuration, or null before there is one (the start page's name for currentConfig). */
    fun getAppConfig(): AppConfig? = currentConfig()

    /** How the title picker lists titles; a list until a configuration says otherwise. */
    val userPreferredTitle: UserPreferredTitle
        get() = configurations.value?.toUserPreferredTitle() ?: UserPreferredTitle.List

    /** Reports true each time a configuration fetched from the server is set. */
    val configurationFetched: PublishSubject<Boolean> = PublishSubject.create()

    /** The configuration the app runs with; null before one is set. */
    val storedConfiguration: AppConfigurationStorage? get() = configurations.value

    /** The configuration the app runs with, as the screens read it; null before one is set. */
    fun getConfig(): AppConfig? = storedConfiguration?.toAppConfig()

    /** Sets the configuration the app runs with: the one read at start, then each one fetched. */
    fun setConfiguration(configuration: AppConfigurationStorage) {
        // Configurations goes first, so start page subscribers that read storedConfiguration
        // already see the new one.
        configurations.onNext(configuration)
        startPages.onNext(configuration.toStartPageConfiguration())
    }

    /**
     * Gets the configuration. While none is set, the stored one (app_config.json) is set first.
     * The server's is then fetched, stored and set, unless a configuration is set, the stored one
     * is not stale and the cache may be used. A new configuration also selects the consent
     * management and refreshes the titles; a failure while the app has no configuration reaches
     * the start page as an Error, and the app's missing-configuration handler.
     */
    fun fetchConfig(bypassCache: Boolean): Completable = Completable.fromAction {
        // A stored file that fails to decode or apply is ignored, and the server is asked instead.
        if (!bypassCache && configurations.value == null) {
            StorageUtils.readStoredAppConfig()?.let { runCatching { apply(decode(it)) } }
        }
        // The server is skipped only when nothing bypasses the cache, a configuration is set and
        // the stale flag is off.
        if (!bypassCache && configurations.value != null && !configurationCache.isConfigurationCacheStale()) {
            return@fromAction
        }
        try {
            // Blocking here is fine because the Completable subscribes on the io scheduler.
            val api = KoinJavaComponent.get<PrenlyApiProvider>(PrenlyApiProvider::class.java).restApi.value
            val json = api.appConfiguration().blockingFirst().json.toString()
            // Decoded before saving, so an answer that cannot be decoded never replaces the stored
            // file.
            val configuration = decode(json)
            StorageUtils.saveAppConfig(json)
            // Marked fresh only after the file is saved, so a failed save leaves the next fetch
            // going to the server.
            configurationCache.setConfigurationCacheAsFresh()
            apply(configuration)
            configurationFetched.onNext(true)
        } catch (e: Exception) {
            // With a configuration already set, a failure keeps the app on it; only a missing one
            // gets the Error and the handler.
            if (configurations.value == null) {
                startPages.onNext(StartPageConfiguration.Error(e))
                KoinJavaComponent.get<MissingAppConfigHandler>(MissingAppConfigHandler::class.java).handleMissingAppConfig()
            }
            // Rethrown so the Completable ends in an error for its subscriber.
            throw e
        }
    }.subscribeOn(Schedulers.io())

    private fun decode(json: String) = Json.defaultJson.decodeFromString(AppConfigurationStorage.serializer(), json)

    private fun apply(configuration: AppConfigurationStorage) {
        // Colours are saved before the configuration is emitted, so screens reacting to it read
        // the new ones.
        Preferences.setTopbarColor(configuration.startPage.topBarColor)
        Preferences.setTopbarTextColor(configuration.startPage.topBarTextColor)
        setConfiguration(configuration)
        // Runs after setConfiguration, so the consent and title updates see the new configuration.
        KoinJavaComponent.get<CmpUpdater>(CmpUpdater::class.java).update(configuration.cmp.toCmp())
        KoinJavaComponent.get<TitleCacheUpdateTrigger>(TitleCacheUpdateTrigger::class.java).configurationChanged()
    }

    /** The store products the app sells, each for the titles it lists, again whenever a new configuration is set. */
    val inAppProducts: Observable<List<InAppProduct>> get() = configurations.map { it.toAppConfig().inAppProducts }

    /** The login module, again whenever a new configuration is set; nothing while it names none. */
    val observableAuthModule: Observable<Auth> get() = configurations.flatMapMaybe { Maybe.fromCallable<Auth> { it.toAppConfig().auth } }

    /** The archive settings of the current configuration, again whenever a new one is set. */
    @JvmField
    val archiveConfigurationStream: Observable<ArchiveConfiguration> = configurations.map { configuration ->
        configuration.archive.let {
            // The date is parsed as an ISO local date; a malformed one ends this stream in an
            // error.
            ArchiveConfiguration(it.searchAvailable, it.titleSingleSelect, it.datePickerEarliestDate?.let { date -> LocalDate.parse(date).toDate() })
        }
    }

    /**
     * The title page settings: whether favourites are on and the error text colour.
     */
    @JvmField
    val titlePageConfigurationStream: Observable<TitlePageConfiguration> =
        configurations.map { TitlePageConfiguration(it.titlePage.favoriteTitlesEnabled, it.titlePage.errorTextColor) }

    /** Whether the app offers favourite titles. */
    @JvmField
    val supportsFavoritesStream: Observable<Boolean> = titlePageConfigurationStream.map { it.favoriteTitlesEnabled }

    /** The current configuration, or null before there is one. */
    fun currentConfig(): AppConfig? = configurations.value?.toAppConfig()

    /** The stored configuration; once stale, the next fetch must go to the server. */
    class ConfigurationCache {
        // Written asynchronously by apply(), so a read right after may come before the write lands
        // on disk.
        fun setConfigurationCacheAsStale() {
            Preferences.getPreferences().edit().putBoolean(STALE, true).apply()
        }

        fun setConfigurationCacheAsFresh() {
            // Removing the key makes isConfigurationCacheStale fall back to false.
            Preferences.getPreferences().edit().remove(STALE).apply()
        }

        fun isConfigurationCacheStale(): Boolean = Preferences.getPreferences().getBoolean(STALE, false)

        private companion object {
            // Renaming the key drops stale flags already stored on devices.
            const val STALE = "configuration_cache_stale"
        }
    }
}
