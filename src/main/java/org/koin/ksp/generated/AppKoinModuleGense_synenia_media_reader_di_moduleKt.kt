/*
 * Declares the app layer's dependency graph as one Koin module. The module pulls in four other
 * modules, registers long-lived services as singletons bound to their interfaces, registers
 * per-request objects as factories, and registers screen view models. In this module nothing is
 * built until something resolves it, except the rating manager that is created at start.
 * Constructor arguments written as get() come from any definition loaded in the same container,
 * including those of the included modules. Values read through params.get() must be passed by the
 * caller when it requests the object.
 */
package org.koin.ksp.generated

import kotlinx.coroutines.CoroutineScope
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import se.synenia.media.reader.account.service.PrenlyUserDataProvider
import se.synenia.media.reader.account.service.PrenlyUserManagerProvider
import se.synenia.media.reader.apprating.AppRatingManager
import se.synenia.media.reader.apprating.AppRatingStorage
import se.synenia.media.reader.apprating.PrenlyAppRatingManager
import se.synenia.media.reader.apprating.PrenlyAppRatingStorage
import se.synenia.media.reader.audio.AudioPlayerViewModel
import se.synenia.media.reader.audio.DefaultExternalAudioDetailsProvider
import se.synenia.media.reader.audio.PrenlyArticleAudioDetailsProvider
import se.synenia.media.reader.audio.SharedPreferenceAudioQueueStorage
import se.synenia.media.reader.consentmanagement.di.module.MainCmpKoinModule
import se.synenia.media.reader.device.DeviceUuidFactory
import se.synenia.media.reader.device.PrenlyDeviceUuidFactory
import se.synenia.media.reader.di.module.AppKoinModule
import se.synenia.media.reader.di.module.LegacyKoinModule
import se.synenia.media.reader.pushmessages.PrenlyNotificationsPermissionProvider
import se.synenia.media.reader.replica.interstitials.InterstitialAdViewModel
import se.synenia.media.reader.replica.screens.ReplicaViewModel
import se.synenia.media.reader.replica.screens.state.ReplicaScreenActionProcessor
import se.synenia.media.reader.replica.screens.state.ReplicaScreenActionProcessorImpl
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase
import se.synenia.media.reader.replica.usecase.DownloadIssueUseCaseImpl
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserViewModel
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsViewModel
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeViewModel
import se.synenia.media.reader.screens.startpage.StartPageViewModel
import se.synenia.media.reader.screens.usertitlepicker.UserTitlePickerViewModel
import se.synenia.media.reader.screens.usertitlepicker.state.DefaultUserTitlePickerScreenActionProcessor
import se.synenia.media.reader.screens.usertitlepicker.state.UserTitlePickerScreenActionProcessor
import se.synenia.media.reader.utils.ArticleFragmentStorage
import se.synenia.media.reader.utils.DefaultApiConfiguration
import se.synenia.media.reader.utils.DefaultArticleFragmentStorage
import se.synenia.media.reader.web.JavascriptBridge
import se.synenia.media.reader.widget.startpage.PodcastStartPageViewModel
import se.synenia.prenly.domain.account.service.UserDataProvider
import se.synenia.prenly.domain.di.module.DomainKoinModule
import unnamed.SettingsStore as AppConfig2
import unnamed.ArticleAudioDetailsProvider
import unnamed.AudioQueueStorage
import unnamed.ClientConfiguration
import unnamed.ExternalAudioDetailsProvider
import se.synenia.media.reader.pushmessages.PermissionProvider as NotificationsPermissionProvider
import unnamed.RepositoryKoinModule
import unnamed.UserManagerProvider

/**
 * Top-level value, so the module is built once and every reader of it shares the same definitions.
 */
val se_synenia_media_reader_di_module_AppKoinModule: Module = module {
          // Loading this module also loads the included ones, which is how many get() calls below
          // find their dependencies; dropping one makes those lookups fail when the dependent
          // object is first resolved.
          includes(LegacyKoinModule().module, MainCmpKoinModule().module, DomainKoinModule().module, RepositoryKoinModule().module)
          // One AppKoinModule instance is shared by the two definitions below. Its methods are
          // only called when those singletons are first requested.
          val moduleInstance = AppKoinModule()
          single { moduleInstance.appVariantConfig() } bind(AppConfig2::class)
          // The qualifier is part of the lookup key, so a consumer asking for this CoroutineScope
          // must give the same "applicationScope" name.
          single(named("applicationScope")) { moduleInstance.applicationCoroutineScope() } bind(CoroutineScope::class)
          // Each single produces at most one instance per Koin container. bind lets it be fetched
          // by the interface type as well as its concrete class.
          single { PrenlyUserDataProvider() } bind(UserDataProvider::class)
          single { PrenlyUserManagerProvider() } bind(UserManagerProvider::class)
          single { DefaultExternalAudioDetailsProvider(get()) } bind(ExternalAudioDetailsProvider::class)
          single { PrenlyArticleAudioDetailsProvider() } bind(ArticleAudioDetailsProvider::class)
          single { SharedPreferenceAudioQueueStorage(get()) } bind(AudioQueueStorage::class)
          single { PrenlyDeviceUuidFactory(get()) } bind(DeviceUuidFactory::class)
          // All three arguments come from the container; a missing definition for any of them
          // fails only at first resolution.
          single { DefaultUserTitlePickerScreenActionProcessor(get(), get(), get()) } bind(UserTitlePickerScreenActionProcessor::class)
          single { DefaultApiConfiguration(get(), get()) } bind(ClientConfiguration::class)
          // Created eagerly when the Koin application starts
          single(createdAtStart = true) { PrenlyAppRatingManager(get(), get(), get()) } bind(AppRatingManager::class)
          single { PrenlyAppRatingStorage(get()) } bind(AppRatingStorage::class)
          single { PrenlyNotificationsPermissionProvider(get()) } bind(NotificationsPermissionProvider::class)
          single { DownloadIssueUseCaseImpl(get()) } bind(DownloadIssueUseCase::class)
          single { DefaultArticleFragmentStorage() } bind(ArticleFragmentStorage::class)
          // A factory builds a fresh processor on every request. The second constructor argument
          // comes from the caller's parameters, so requests without parameters fail.
          factory { params -> ReplicaScreenActionProcessorImpl(get(), params.get(), get(), get(), get()) } bind(ReplicaScreenActionProcessor::class)
          // Not bound to an interface, so it is fetched only by its concrete type. Each request
          // needs three caller-supplied values.
          factory { params -> JavascriptBridge(get(), get(), params.get(), params.get(), params.get()) }
          // View models are kept by the requesting owner, so the same owner gets the same instance
          // back until it is cleared.
          viewModel { AudioPlayerViewModel() }
          viewModel { InterstitialAdViewModel(get()) }
          viewModel { params -> ReplicaViewModel(get(), params.get()) }
          viewModel { PodcastBrowserViewModel(get()) }
          viewModel { params -> PodcastDetailsViewModel(params.get(), get()) }
          // Four caller values are required, while getOrNull gives null instead of failing when
          // the fifth one is not passed.
          viewModel { params -> PodcastEpisodeViewModel(params.get(), params.get(), params.get(), params.get(), params.getOrNull(), get()) }
          // Eight dependencies, all resolved from the container rather than the caller.
          viewModel { StartPageViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
          viewModel { UserTitlePickerViewModel(get()) }
          viewModel { PodcastStartPageViewModel(get()) }
        }

/**
 * Lets callers write AppKoinModule().module; every instance returns the same shared module value.
 */
val AppKoinModule.module: Module
  get() = se_synenia_media_reader_di_module_AppKoinModule
