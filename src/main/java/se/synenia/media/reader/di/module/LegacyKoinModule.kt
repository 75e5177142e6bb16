/*
 * Builds the app's older singletons for the dependency container: each method makes or returns one
 * object, mostly the shared instance of an object or static class after its set-up call. The
 * repository ties the rest together by fetching its stores, handlers and providers from the
 * container with get(), so every type it asks for must be registered before it is built. Because
 * set-up runs inside the provider, it runs again each time that provider is called.
 */
package se.synenia.media.reader.di.module

import android.app.Application
import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.ads.AdsManager
import se.synenia.media.reader.ads.api.AdsRouterApi
import se.synenia.media.reader.ads.hasadsloader.AppConfigHasAdsLoader
import se.synenia.media.reader.appupdatemanager.AppUpdateManager
import se.synenia.media.reader.appupdatemanager.SyneniaUpdateManager
import se.synenia.media.reader.appupdatemanager.storage.PreferencesAppUpdateManagerStorage
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManager
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.database.IssuesDataSource
import se.synenia.media.reader.database.TitleCache
import se.synenia.media.reader.event.net.NoInternetConnectionEvent
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.podcastmanager.PodcastManager
import se.synenia.media.reader.pushmessages.PermissionProvider
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder
import se.synenia.media.reader.pushmessages.PushMessagesDispatcher
import se.synenia.media.reader.replica.renderer.cache.RenderCache
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.reporting.Crashlytics
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.titlemanager.api.TitleApiImpl
import se.synenia.media.reader.titlemanager.storage.TitleStorage
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.ReaderAnalyticsProvider
import se.synenia.media.reader.utils.RepositoryEventBusProvider
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.Repository
import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider
import timber.log.Timber
import unnamed.CmpUpdater
import unnamed.ConfigurationRepository
import unnamed.MediaHostHandler
import unnamed.MissingAppConfigHandler
import unnamed.PrenlyRepository
import unnamed.SettingsStore
import unnamed.TitleCacheUpdateTrigger
import unnamed.TtsManager

/** The app's singletons that predate its annotated modules, each made by one provider method. */
class LegacyKoinModule : KoinComponent {
    /**
     * Returns the Crashlytics object itself; no instance is made.
     */
    fun crashlytics(): Crashlytics = Crashlytics

    /**
     * Initialises the shared Analytics object with the application and the reporter configurations
     * read from the settings store, then hands back that same object.
     */
    fun analytics(application: Application, settings: SettingsStore): Analytics =
        Analytics.apply { init(application, settings.analyticsReporterConfigurations) }

    fun consentManagementModuleHolder(application: Application): ConsentManagementModuleHolder =
        ConsentManagementModuleHolder.apply { init(application) }

    fun renderCache(context: Context) = RenderCache(context)

    /**
     * The settings' default voice is read once, when the manager is made, and passed in as a
     * value.
     */
    fun ttsManager(context: Context, settings: SettingsStore) = TtsManager(context, settings.defaultTtsVoice)

    /** The static TitleManagerImpl, which other parts use directly, set up with its stores and API. */
    fun titleManager(context: Context, repository: Repository): TitleManager = TitleManagerImpl.getInstance().apply {
        // The arguments are the title storage, an automatic-download manager over its own storage,
        // and the title API over the given repository. Each call gives the shared instance new
        // ones.
        setup(TitleStorage(), AutomaticDownloadManagerImpl(AutomaticDownloadStorage()), TitleApiImpl(repository))
    }

    fun prenlyIssueManager(): PrenlyIssueManager = PrenlyIssueManager.getInstance().apply { setup() }

    fun readerAnalyticsProvider(): ReaderAnalyticsProvider = object : ReaderAnalyticsProvider {
        // Both callbacks only log a warning; a null reason is written as "null".
        override fun apiTokenInvalid() = Timber.w("The API rejected the user token")

        override fun purchaseValidationFailed(reason: String?) = Timber.w("Purchase validation failed: %s", reason)
    }

    /**
     * Returns the same default bus that eventBus hands out, so the repository's events and the
     * app's share one bus.
     */
    fun repositoryEventBusProvider(): RepositoryEventBusProvider = EventBus.getDefault()

    /** The context token, its expiry and the user token it was fetched for, in the app's preferences. */
    fun repositoryContextTokenStorageProvider(): ContextTokenStorageProvider = object : ContextTokenStorageProvider {
        // This is a getter, so each read fetches the preferences again instead of keeping a copy.
        private val preferences get() = Preferences.getPreferences()
        // Keys that were never written read as an empty string and an expiry of 0.
        override val contextToken: String get() = preferences.getString("context_token", "")!!
        override val tokenExpirationDate: Long get() = preferences.getLong("context_token_expires", 0)
        override val userToken: String get() = preferences.getString("context_token_user", "")!!
        override val prenlyToken: String get() = Preferences.getPrenlyToken()

        override fun saveContextTokenInfo(token: String, expiresAt: Long) {
            // Stores the current user token beside the context token in one edit, so userToken
            // later tells which user the context token was fetched for. apply writes to disk in
            // the background.
            preferences.edit().putString("context_token", token).putLong("context_token_expires", expiresAt)
                .putString("context_token_user", prenlyToken).apply()
        }

        override fun clearCacheTokenInfo() {
            // Removes all three keys in one edit, after which the getters fall back to "" and 0.
            preferences.edit().remove("context_token").remove("context_token_expires").remove("context_token_user").apply()
        }
    }

    /**
     * The object overrides nothing, so every member keeps the interface's own default.
     */
    fun mediaHostHandler(): MediaHostHandler = object : MediaHostHandler {}

    /** Without any app configuration, the open screens show that the server cannot be reached. */
    fun missingAppConfigHandler() = MissingAppConfigHandler {
        EventBus.getDefault().post(NoInternetConnectionEvent.autoDetermineCause())
    }

    fun cmpUpdater() = CmpUpdater { ConsentManagementModuleHolder.updateCmpModule(it) }

    /** A new configuration may list other titles, so the title list is fetched again. */
    fun titleCacheUpdateTrigger() = TitleCacheUpdateTrigger { TitleCache.update(true) { _, _ -> } }

    /**
     * The holder returns the dispatcher for the given repository, which is then set up with the
     * application.
     */
    fun pushMessagesDispatcher(application: Application, repository: Repository): PushMessagesDispatcher =
        PushDispatcherInstanceHolder.pushMessagesDispatcher(repository).apply { onApplicationOnCreateInit(application) }

    fun archiveFilterManager(): ArchiveFilterManager = ArchiveFilterManagerImpl()

    /**
     * StorageUtils is an object that serves as this provider; the repository also takes it
     * directly, twice.
     */
    fun storageUtilsProvider(): RepositoryStorageUtilsProvider = StorageUtils

    /** The repository over the stand-in or real API, with the stores and handlers the other providers make. */
    fun repository(): Repository = PrenlyRepository(
        IssuesDataSource, StorageUtils, get(), get(), StorageUtils, get(), get(), TitleStorage(), get(),
        get<PermissionProvider>()
    )

    fun adsManager(configurationRepository: ConfigurationRepository) =
        AdsManager(AdsRouterApi(), AppConfigHasAdsLoader(configurationRepository))

    fun podcastManager(repository: Repository) = PodcastManager(repository)

    /**
     * Takes its context from the application class's static getter, not from an injected one.
     */
    fun appUpdateManager(configurationRepository: ConfigurationRepository): AppUpdateManager =
        SyneniaUpdateManager(PreferencesAppUpdateManagerStorage(SyneniaReaderApplication.getContext()), configurationRepository)

    fun authorityFactory() = AuthorityFactory

    fun eventBus(): EventBus = EventBus.getDefault()

    fun userManager() = UserManager
}
