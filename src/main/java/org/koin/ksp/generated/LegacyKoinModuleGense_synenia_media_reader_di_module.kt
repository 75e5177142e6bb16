/*
 * Builds a Koin module that registers one singleton per service, each made by calling a factory
 * method on a shared LegacyKoinModule instance. Constructor inputs such as Application, Context,
 * SettingsStore, Repository and AppConfig are resolved from the container with get(). Entries
 * flagged createdAtStart are built eagerly when Koin starts, and the rest are built on first
 * request. The extension property at the end exposes this same module through a LegacyKoinModule
 * receiver.
 */
package org.koin.ksp.generated

import android.app.Application
import android.content.Context
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import se.synenia.media.reader.ads.AdsManager
import se.synenia.media.reader.appupdatemanager.AppUpdateManager
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManager
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.di.module.LegacyKoinModule
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.podcastmanager.PodcastManager
import se.synenia.media.reader.pushmessages.PushMessagesDispatcher
import se.synenia.media.reader.replica.renderer.cache.RenderCache
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.reporting.Crashlytics
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.prenly.domain.model.Repository
import unnamed.ConfigurationRepository as AppConfig
import unnamed.CmpUpdater
import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider as ContextTokenStorage
import unnamed.MediaHostHandler
import unnamed.MissingAppConfigHandler
import se.synenia.media.reader.utils.ReaderAnalyticsProvider as ReaderAnalytics
import se.synenia.media.reader.utils.RepositoryEventBusProvider
import unnamed.SettingsStore
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider as StorageUtils
import unnamed.TitleCacheUpdateTrigger
import unnamed.TtsManager

public val se_synenia_media_reader_di_module_LegacyKoinModule: Module = module {
    // Created once, when the module lambda runs. Every factory below calls methods on this one
    // object, so any state it holds is shared by all the singletons it produces.
    val module = LegacyKoinModule()
    // With createdAtStart the instance is built while Koin starts rather than on first get(). A
    // failure in its factory, or in any dependency it resolves, therefore surfaces at startup.
    single<Crashlytics>(createdAtStart = true) {
    	module.crashlytics()
    } bind Crashlytics::class
    single<Analytics>(createdAtStart = true) {
    	// Application and SettingsStore are not declared in this module. Some other loaded module
    	// must provide them, or this eager definition fails to resolve at startup.
    	module.analytics(get<Application>(), get<SettingsStore>())
    } bind Analytics::class
    single<ConsentManagementModuleHolder>(createdAtStart = true) {
    	module.consentManagementModuleHolder(get<Application>())
    } bind ConsentManagementModuleHolder::class
    single<RenderCache>(createdAtStart = true) {
    	module.renderCache(get<Context>())
    } bind RenderCache::class
    single<TtsManager>(createdAtStart = true) {
    	module.ttsManager(get<Context>(), get<SettingsStore>())
    } bind TtsManager::class
    single<TitleManager>(createdAtStart = true) {
    	// Repository is declared lazily further down. Because this definition is eager, resolving
    	// Repository here makes Koin build that singleton during startup as well.
    	module.titleManager(get<Context>(), get<Repository>())
    } bind TitleManager::class
    single<PrenlyIssueManager>(createdAtStart = true) {
    	module.prenlyIssueManager()
    } binds arrayOf(IssueManager::class, PrenlyIssueManager::class)
    // No createdAtStart flag, so this singleton and the others without the flag are built only on
    // their first get().
    single<ReaderAnalytics> {
    	module.readerAnalyticsProvider()
    } bind ReaderAnalytics::class
    single<RepositoryEventBusProvider> {
    	module.repositoryEventBusProvider()
    } bind RepositoryEventBusProvider::class
    single<ContextTokenStorage> {
    	module.repositoryContextTokenStorageProvider()
    } bind ContextTokenStorage::class
    single<MediaHostHandler> {
    	module.mediaHostHandler()
    } bind MediaHostHandler::class
    single<MissingAppConfigHandler> {
    	module.missingAppConfigHandler()
    } bind MissingAppConfigHandler::class
    single<CmpUpdater> {
    	module.cmpUpdater()
    } bind CmpUpdater::class
    single<TitleCacheUpdateTrigger> {
    	module.titleCacheUpdateTrigger()
    } bind TitleCacheUpdateTrigger::class
    single<PushMessagesDispatcher>(createdAtStart = true) {
    	// This eager definition also pulls in Repository at startup, sharing the single instance
    	// that TitleManager receives.
    	module.pushMessagesDispatcher(get<Application>(), get<Repository>())
    } bind PushMessagesDispatcher::class
    single<ArchiveFilterManager> {
    	module.archiveFilterManager()
    } bind ArchiveFilterManager::class
    single<StorageUtils> {
    	module.storageUtilsProvider()
    } bind StorageUtils::class
    single<Repository> {
    	module.repository()
    } bind Repository::class
    single<AdsManager> {
    	// AppConfig is the alias for the imported ConfigurationRepository. It must be provided by
    	// another module, and the failure appears on the first request for AdsManager.
    	module.adsManager(get<AppConfig>())
    } bind AdsManager::class
    single<PodcastManager> {
    	module.podcastManager(get<Repository>())
    } bind PodcastManager::class
    single<AppUpdateManager> {
    	module.appUpdateManager(get<AppConfig>())
    } bind AppUpdateManager::class
    single<AuthorityFactory> {
    	module.authorityFactory()
    } bind AuthorityFactory::class
    single<EventBus> {
    	module.eventBus()
    } bind EventBus::class
    single<UserManager> {
    	module.userManager()
    } bind UserManager::class
}

/**
 * The getter returns the same top-level Module value for every receiver instance.
 */
public val LegacyKoinModule.module: Module
    get() = se_synenia_media_reader_di_module_LegacyKoinModule
