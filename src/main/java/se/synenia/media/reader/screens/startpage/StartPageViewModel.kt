/*
 * Turns the configuration stream into a start-page UI model and routes incoming intents (auth
 * redirects, tab extras, push-notification opens and deep links) into start-page destinations.
 * Destinations go into one BehaviorSubject, and consumeStartPageDestination drains it only while
 * the UI model is Success, resetting it after each delivery. Prompts such as instructions, the
 * title picker and the consent intro are exposed as main-thread observables backed by subjects.
 * Access dialogs go out through a LiveData of one-time events. Rx subscriptions made here are
 * bound to the view model's lifetime through autoDisposable(this).
 */
package se.synenia.media.reader.screens.startpage

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.BadParcelableException
import android.os.Build
import androidx.core.content.IntentCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import autodispose2.AutoDispose.autoDisposable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.LocalDate
import org.koin.android.annotation.KoinViewModel
import se.synenia.media.reader.base.R
import se.synenia.media.reader.config.ColorStringValueWithDefaultColorResource
import se.synenia.media.reader.config.topBarColorWithDefault
import se.synenia.media.reader.consentmanagement.ConsentManagementModule
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.pushmessages.PermissionProvider as NotificationsPermissionProvider
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder
import se.synenia.media.reader.pushmessages.PushMessageMetadata
import se.synenia.media.reader.pushmessages.PushMessagesDispatcher
import se.synenia.media.reader.replica.screens.state.ReplicaSubDestination
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.screens.startpage.effects.ShowFavoritesEffect
import se.synenia.media.reader.screens.startpage.model.TabPage
import se.synenia.media.reader.screens.startpage.model.startPageTabPagesFromDomainModels
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.titlemanager.hasNewFavorites
import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.media.reader.titlemanager.newFavorites
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.AutoDisposeViewModel
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider as StorageUtilsProvider
import se.synenia.media.reader.utils.SnackBarHelper
import se.synenia.media.reader.utils.UiOneTimeEvent
import se.synenia.media.reader.utils.rxpreferences.RxPreferences
import se.synenia.prenly.domain.configuration.model.StartPageConfiguration
import se.synenia.prenly.domain.deeplinks.DeepLinkParser
import se.synenia.prenly.domain.model.AppConfig
import se.synenia.prenly.domain.model.Destination
import se.synenia.prenly.domain.model.InAppProduct
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo
import se.synenia.prenly.domain.model.ReplicaDestination
import se.synenia.prenly.domain.model.ScreenDestination
import se.synenia.prenly.domain.model.TabDestination
import se.synenia.prenly.domain.model.startpage.TabPage as DomainTabPage
import se.synenia.prenly.domain.model.startpage.TabPage.TabPageType as DomainTabPageType
import timber.log.Timber
import unnamed.SettingsStore as AppVariantConfig
import unnamed.ConfigurationRepository

/**
 * Dependencies come through the constructor; crashlytics defaults to the shared
 * FirebaseCrashlytics instance when none is passed.
 */
@KoinViewModel
class StartPageViewModel(
    application: Application,
    private val configurationRepository: ConfigurationRepository,
    private val appVariantConfig: AppVariantConfig,
    private val titleManager: TitleManager,
    private val issueManager: IssueManager,
    private val deepLinkParser: DeepLinkParser,
    private val storageUtilsProvider: StorageUtilsProvider,
    private val notificationsPermissionProvider: NotificationsPermissionProvider,
    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance(),
) : AutoDisposeViewModel(application) {

    /**
     * Holds the application context, not an activity, which is why the lint warning is suppressed;
     * it is used for string lookups in handleLogin and for building tab pages.
     */
    @SuppressLint("StaticFieldLeak")
    private val context = application.applicationContext
    /**
     * Refers to the UserManager object itself; showAccessDialog uses it for its logged-in checks.
     */
    private val userManager = UserManager

    /**
     * A BehaviorSubject keeps the latest destination, so one pushed from handleIntent before
     * consumeStartPageDestination subscribes is still delivered; EmptyStartPageDestination marks
     * it as consumed.
     */
    private val startPageDestinationSubject = BehaviorSubject.create<StartPageDestination>()
    /**
     * No share operator is applied, so the mapping runs once per subscriber for each configuration
     * emission; handleTabTypeLink and handleCustomTabLink each subscribe separately.
     */
    @JvmField val startPageUiState: Observable<StartPageModel> =
        configurationRepository.configuration
            .map { startPageConfigToStartPageModel(it) }
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Carries no data: it emits true whenever either the UI model or the title list emits, telling
     * the view to refresh.
     */
    @JvmField val startPageViewUpdatedFlow: Observable<Boolean> =
        Observable.merge(
            startPageUiState,
            titleManager.observeTitles().map { true }
        ).map { true }.observeOn(AndroidSchedulers.mainThread())

    /**
     * The PublishSubjects here deliver only to current subscribers, so a signal sent while nothing
     * is subscribed is lost; hide() keeps callers from casting the flow back to a Subject.
     */
    private val reloadThumbnailsIfNeededSubject = PublishSubject.create<Any>()
    @JvmField val reloadThumbnailsIfNeededFlow: Observable<Any> =
        reloadThumbnailsIfNeededSubject.hide().observeOn(AndroidSchedulers.mainThread())
    private val openSelectedTitlePickerSubject = PublishSubject.create<Any>()
    @JvmField val openSelectedTitlePickerFlow: Observable<Any> =
        openSelectedTitlePickerSubject.hide().observeOn(AndroidSchedulers.mainThread())
    private val openShowInstructionsSubject = PublishSubject.create<Any>()
    @JvmField val openShowInstructionsFlow: Observable<Any> =
        openShowInstructionsSubject.hide().observeOn(AndroidSchedulers.mainThread())
    private val removeInstructionsPageSubject = PublishSubject.create<Boolean>()
    @JvmField val removeInstructionsPageFlow: Observable<Boolean> =
        removeInstructionsPageSubject.hide().observeOn(AndroidSchedulers.mainThread())
    /**
     * A BehaviorSubject, unlike the others, so a view subscribing after the consent status arrives
     * still gets the latest show/hide decision.
     */
    private val displayConsentIntroSubject = BehaviorSubject.create<Boolean>()
    @JvmField val displayConsentIntroFlow: Observable<Boolean> =
        displayConsentIntroSubject.hide().observeOn(AndroidSchedulers.mainThread())

    /**
     * Work runs on the io scheduler, and results are delivered on the main thread. When the
     * preference is true, it fetches the transfer list and emits a ShowFavoritesEffect only for a
     * successful result with new favorites; otherwise it transfers titles directly and emits
     * nothing.
     */
    @JvmField var showTransferFavoritesViewStream: Observable<ShowFavoritesEffect> =
        RxPreferences(Preferences.getPreferences()).getBoolean("show_transfer_favorites", false).asObservable()
            .observeOn(Schedulers.io())
            .flatMap {
                if (it) {
                    // The flag is cleared before fetching, so later reads of the preference take
                    // the empty branch and the prompt is not repeated.
                    Preferences.setShowTransferFavorites(false)
                    titleManager.getFavoritesTransferList().switchMap { result ->
                        if (result.indicatesSuccess() && result.data.hasNewFavorites()) {
                            Observable.just(ShowFavoritesEffect(result.data.newFavorites))
                        } else {
                            transferTitles()
                            Observable.empty()
                        }
                    }
                } else {
                    Observable.empty()
                }
            }.observeOn(AndroidSchedulers.mainThread())

    /**
     * Keeps only the latest event; showAccessDialog assigns it through value, so that method must
     * be called on the main thread.
     */
    private val uiEventsSubject: MutableLiveData<StartPageUiEvent> = MutableLiveData()

    /**
     * Starts at construction so displayConsentIntroFlow already holds a value when the view
     * subscribes.
     */
    init {
        subscribeForCmpStatus()
    }

    /**
     * Forwards destinations only while the latest UI model is Success; when the model switches to
     * Error, switchMap drops the inner subscription and pending destinations wait in the subject
     * for the next Success. onTerminateDetach drops references to the chain once it terminates or
     * is disposed.
     */
    fun consumeStartPageDestination(): Observable<StartPageDestination> = startPageUiState
        .switchMap { startPageUiState ->
            when (startPageUiState) {
                is StartPageModel.Success -> {
                    startPageDestinationSubject
                        .filter { it != EmptyStartPageDestination }
                        .doOnEach {
                            // Resetting to the sentinel means a later subscriber, for example
                            // after the view is recreated, does not replay an already handled
                            // destination; the sentinel re-enters this same chain and is dropped
                            // by the filter above.
                            startPageDestinationSubject.onNext(EmptyStartPageDestination)
                        }
                }
                else -> Observable.empty()
            }
        }.onTerminateDetach()

    /**
     * The success handler is empty and failures are only logged, so callers get no result back
     * from this call.
     */
    fun fetchAppConfig(bypassCache: Boolean) {
        configurationRepository.fetchConfig(bypassCache)
            .to(autoDisposable<Any>(this))
            .subscribe({
            }, {
                Timber.e(it, "fetchAppConfig failed")
            })
    }

    /**
     * Order matters: auth redirects are checked first, then the tab extra, then the push extra,
     * and only then the deep link in data. Each handled case returns early, so one intent drives
     * at most one path.
     */
    fun handleIntent(intent: Intent) {
        Timber.d("handleIntent $intent")
        if (handleLogin(intent)) {
            return
        }
        // Sets the class loader so the TabPageType and PushMessageMetadata extras can be
        // unmarshalled from the bundle.
        intent.setExtrasClassLoader(StartPageViewModel::class.java.classLoader)
        // Null or empty extras skip straight to deep-link handling.
        intent.extras?.takeIf { !it.isEmpty }?.let {
            if (intent.hasExtra("se.synenia.media.reader.activity.extra.ARG_OPEN_TAB")) {
                // API 34 and later use the typed lookup; older versions use the deprecated untyped
                // call with a safe cast.
                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        intent.getSerializableExtra(
                            "se.synenia.media.reader.activity.extra.ARG_OPEN_TAB",
                            TabPage.TabPageType::class.java
                        )
                    else {
                        @Suppress("DEPRECATION")
                        intent.getSerializableExtra("se.synenia.media.reader.activity.extra.ARG_OPEN_TAB")
                            as? TabPage.TabPageType
                    }
                // Precondition: when the key is present it must hold a TabPageType, because a null
                // or mismatched value makes the !! throw.
                handleTabTypeLink(type!!)
                return
            }

            if (intent.hasExtra("se.synenia.media.reader.pushmessages.extra.FCM")) {
                Timber.d("Getting ${PushMessageMetadata::class.simpleName} from the intent")
                // A BadParcelableException is logged and reported to Crashlytics, and handling
                // continues with null metadata instead of failing.
                val pushMessageMetadata = try {
                    IntentCompat.getParcelableExtra(
                        intent,
                        "se.synenia.media.reader.pushmessages.extra.PUSH_MESSAGE_METADATA",
                        PushMessageMetadata::class.java
                    )
                } catch (e: BadParcelableException) {
                    val message = "Can't get ${PushMessageMetadata::class.simpleName} from the intent"
                    Timber.e(e, message)
                    crashlytics.log("${StartPageViewModel::class.java.name}: $message")
                    crashlytics.recordException(e)
                    null
                }
                pushMessageMetadata?.let { metadata ->
                    Timber.d("${PushMessageMetadata::class.simpleName}: $metadata")
                    // Every readable push open is reported to analytics before any navigation is
                    // decided.
                    Analytics.sendPushMessageOpen(
                        metadata.uid,
                        metadata.sentAt,
                        metadata.title,
                        metadata.body
                    )
                    // Metadata with a custom-tab base URI opens that custom tab, with intent.data
                    // as the path, and ends handling.
                    metadata.customTabBaseUri?.let { customTabBasePath ->
                        handleCustomTabLink(customTabBasePath, intent.data)
                        return
                    }
                }
                // A push open without data lands on the first tab, index 0; with data it falls
                // through to deep-link handling.
                if (intent.data == null) {
                    startPageDestinationSubject.onNext(StartPageDestination.Tab(0))
                    return
                }
            }
        }
        // Handle deep links below
        intent.data?.let { handleDeeplink(it) }
    }

    /**
     * Runs on each resume: a cached config fetch, then either the first-run instructions or the
     * title-picker check, then a user-info refresh if it is stale.
     */
    fun onViewResume() {
        fetchAppConfig(bypassCache = false)
        // On first start only the instructions are signalled; the title picker is checked on a
        // later resume or when removeInstructionsPage runs.
        if (!Preferences.hasAppStartedBefore()) {
            openShowInstructionsSubject.onNext(true)
        } else {
            shouldShowTitlePicker().to(autoDisposable(this)).subscribe { shouldShowTitlePicker ->
                if (shouldShowTitlePicker) {
                    openSelectedTitlePickerSubject.onNext(true)
                }
            }
        }
        // fetchUserInfo is not a suspend function and launches its own IO coroutine, so this outer
        // launch only starts it.
        viewModelScope.launch {
            fetchUserInfo()
        }
    }

    /**
     * sendReport must complete first; if it fails, the push-provider step is skipped and the error
     * is logged.
     */
    fun registerDeviceAndPushNotification() {
        RepositoryFactory.obtainRepo().sendReport().andThen(Completable.fromAction {
            // The push token is sent only when the user turned notifications on and the OS
            // permission is granted; otherwise the custom provider is disabled.
            val shouldSendPushToken =
                storageUtilsProvider.getNotificationsActivatedByUser() &&
                        notificationsPermissionProvider.hasNotificationsPermission()
            val pushDispatcherInterface: PushMessagesDispatcher =
                PushDispatcherInstanceHolder.pushMessagesDispatcher(RepositoryFactory.obtainRepo())

            if (shouldSendPushToken) {
                pushDispatcherInterface.enableCustomPushProvider()
            } else {
                pushDispatcherInterface.disableCustomPushProvider()
            }
        }).observeOn(AndroidSchedulers.mainThread())
            .to(autoDisposable<Any>(this))
            .subscribe({
                Timber.d("registerDeviceAndPushNotification done")
            }, { e ->
                Timber.e(e, "registerDeviceAndPushNotification failed")
            })
    }

    /**
     * Emits the title-picker decision after the instructions are dismissed, whether it is true or
     * false, so the view can choose its next screen.
     */
    fun removeInstructionsPage() {
        shouldShowTitlePicker().to(autoDisposable(this)).subscribe {
            removeInstructionsPageSubject.onNext(it)
        }
    }

    /**
     * Unlike shouldShowTitlePicker, this ignores whether a title is already selected and only
     * reports whether selection is supported.
     */
    fun showTitlePicker(): Observable<Boolean> =
        titleManager.supportsUserSelectedTitle().observeOn(AndroidSchedulers.mainThread())

    /**
     * Fire-and-forget: the transfer is tied to the view model's lifetime, and its result is not
     * observed here.
     */
    fun transferTitles() {
        titleManager.transferFavorites().to(autoDisposable(this)).subscribe()
    }

    /**
     * Exposes the mutable holder as a read-only LiveData.
     */
    fun uiEvents(): LiveData<StartPageUiEvent> {
        return uiEventsSubject
    }

    /**
     * A missing config counts as having no products.
     */
    fun hasProducts(): Boolean = getAppConfig()?.hasProducts() == true

    fun reloadThumbnailsIfNeeded() {
        reloadThumbnailsIfNeededSubject.onNext(true)
    }

    /**
     * The retry bypasses the cache, unlike the fetch in onViewResume.
     */
    fun retryClicked() {
        fetchAppConfig(true)
    }

    /**
     * Decision order: with no info, a logged-in user gets nothing and a logged-out user goes to
     * login. With info and products, an active product covering the title wins, then a
     * subscription dialog if logged in, then a purchase dialog if login is external, else login.
     * Example: an active product with titleIds [3, 7] and info.titleId 7 shows the purchase dialog
     * even when logged out.
     */
    fun showAccessDialog(info: IssueInfo?, retryCallback: Runnable) {
        if (info == null) {
            if (userManager.isLoggedIn()) {
                Timber.w("showAccessDialog without issue info while logged in")
                return
            }
        } else if (hasProducts()) {
            for (product in inAppProducts()) {
                if (product.active && product.titleIds.contains(info.titleId)) {
                    uiEventsSubject.value = StartPageUiEvent(ShowPurchaseDialog(info, retryCallback))
                    return
                }
            }
            if (userManager.isLoggedIn()) {
                uiEventsSubject.value = StartPageUiEvent(ShowSubscriptionDialog)
                return
            }
            if (isLoginModuleExternal()) {
                uiEventsSubject.value = StartPageUiEvent(ShowPurchaseDialog(info, retryCallback))
                return
            }
        } else if (userManager.isLoggedIn()) {
            uiEventsSubject.value = StartPageUiEvent(ShowSubscriptionDialog)
            return
        }
        // Fallback for every case not returned above; retryCallback is handed to the login flow.
        AuthorityFactory.getAuthority().login(retryCallback)
    }

    /**
     * Any difference between the cached version code and the running build's value triggers a
     * user-info refresh.
     */
    private fun appVersionChangedSinceLastUserInfoWasFetched(): Boolean {
        return Preferences.getCachedUserInfoVersionCode() != appVariantConfig.versionCode
    }

    /**
     * May return null; the helpers below treat null as no products and a non-external login
     * module.
     */
    private fun getAppConfig(): AppConfig? {
        return configurationRepository.getAppConfig()
    }

    private fun inAppProducts(): List<InAppProduct> = getAppConfig()?.inAppProducts ?: emptyList()

    private fun isLoginModuleExternal(): Boolean = getAppConfig()?.isLoginModuleExternal == true

    /**
     * blockingRequestUserInfo blocks an IO dispatcher thread, never the main thread, and runs only
     * when the stored info is stale.
     */
    private fun fetchUserInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            if (shouldUserInfoBeUpdated()) {
                RepositoryFactory.obtainRepo().blockingRequestUserInfo()
            }
        }
    }

    /**
     * Returns true only for ACTION_VIEW intents whose last path segment marks an auth redirect;
     * true tells handleIntent to stop. Example: .../login?code=abc&state=xyz calls
     * handleLoginCodeFromRedirect("abc", "xyz").
     */
    private fun handleLogin(intent: Intent): Boolean {
        if (intent.action == Intent.ACTION_VIEW) {
            val authReturnUri = intent.data ?: return false
            val authReturnLastPathSegment = authReturnUri.lastPathSegment ?: return false
            Timber.d("handleLogin $authReturnUri")
            if (authReturnLastPathSegment == "login" ||
                authReturnLastPathSegment == appVariantConfig.authRedirectLoginPathSuffix) {
                val code = authReturnUri.getQueryParameter("code")
                val state = authReturnUri.getQueryParameter("state")
                // A missing or empty code shows the general login-failure snackbar; it still
                // returns true so the URI is never treated as a deep link.
                if (code?.isNotEmpty() == true) {
                    val authRequest = AuthorityFactory.getAuthority()
                    authRequest.handleLoginCodeFromRedirect(code, state)
                } else {
                    SnackBarHelper.showSnackBar(
                        context.getString(R.string.login_failed_general)
                    )
                }
                return true
            } else if (authReturnLastPathSegment == appVariantConfig.authRedirectLogoutPathSuffix) {
                AuthorityFactory.getAuthority().handleLogoutSuccessFromRedirect()
                return true
            } else if ((authReturnLastPathSegment == "logout_error") ||
                (authReturnLastPathSegment == appVariantConfig.authRedirectLogoutErrorPathSuffix)) {
                SnackBarHelper.showSnackBar(context.getString(R.string.logout_failed_general))
                return true
            }
        }
        return false
    }

    /**
     * Either condition alone is enough to trigger a refresh.
     */
    private fun shouldUserInfoBeUpdated(): Boolean =
        storedUserInfoIsOlderThanADay() || appVersionChangedSinceLastUserInfoWasFetched()

    /**
     * True only when title selection is supported and the user has not selected a title yet.
     */
    private fun shouldShowTitlePicker(): Observable<Boolean> =
        titleManager.supportsUserSelectedTitle().map {
            it && titleManager.getUserTitle() is UserTitleSelection.NotSelected
        }

    private fun subscribeForCmpStatus() {
        ConsentManagementModuleHolder.subscribeForConsentModuleStatusChanges()
            .to(autoDisposable(this))
            .subscribe { status ->
                val shouldDisplayDialog = ConsentManagementModuleHolder.shouldDisplayConsentIntroDialog()
                // Recomputed on every status change, so the intro can be shown or hidden as the
                // consent module's state moves.
                displayConsentIntroSubject.onNext(shouldDisplayDialog)
                if (status == ConsentManagementModule.CmpModuleStatus.INITIALIZED) {
                }
            }
    }

    private fun startPageConfigToStartPageModel(startPageConfig: StartPageConfiguration): StartPageModel {
        return when (startPageConfig) {
            is StartPageConfiguration.Success -> {
                // A missing title-page config counts as disabled.
                val shouldDisplayTitlesPage =
                    startPageConfig.titlePage?.enabled == true
                // Each tab-bar color pairs the configured string with a fallback color resource.
                StartPageModel.Success(
                    startPageData = startPageConfig.startPage,
                    tabPagesModel = StartPageModel.Success.TabPagesModel(
                        tabPages = toStartPageModelTabPages(
                            startPageConfig.tabPages,
                            shouldDisplayTitlesPage
                        ),
                        tabBarBackgroundColor = ColorStringValueWithDefaultColorResource(
                            startPageConfig.tabBarBackgroundColor,
                            R.color.tabbarBackgroundDefault
                        ),
                        tabBarSelectedTextColor = ColorStringValueWithDefaultColorResource(
                            startPageConfig.tabBarSelectedTextColor,
                            R.color.articlePageInvertedDialogBackground
                        )
                    ),
                    topBarBackgroundColor = startPageConfig.topBarColor.topBarColorWithDefault()
                )
            }
            is StartPageConfiguration.Error -> StartPageModel.Error(startPageConfig.error)
        }
    }

    /**
     * Strictly before yesterday: with today as day 10, a check date of day 8 is stale, while day 9
     * is not.
     */
    private fun storedUserInfoIsOlderThanADay(): Boolean =
        Preferences.getUserCheckDate().isBefore(LocalDate.now().minusDays(1))

    /**
     * Drops UNKNOWN tabs and keeps TITLE_PAGE only when enabled. Indices used by handleTabTypeLink
     * and handleCustomTabLink therefore count only the visible tabs.
     */
    private fun toStartPageModelTabPages(
        domainTabPages: List<DomainTabPage>,
        shouldDisplayTitlesPage: Boolean
    ): List<TabPage> {
        val tabPages = domainTabPages.filter {
            when (it.type) {
                DomainTabPageType.UNKNOWN -> false
                DomainTabPageType.TITLE_PAGE -> shouldDisplayTitlesPage
                else -> true
            }
        }
        // Converts to UI tab pages with the application context.
        return tabPages.startPageTabPagesFromDomainModels(
            context,
        )
    }

    /**
     * Parse errors are only logged; each parsed destination becomes a tab, replica, screen or
     * latest-issue navigation.
     */
    private fun handleDeeplink(deeplink: Uri) {
        Timber.d("handleDeeplink $deeplink")
        deepLinkParser.parse(deeplink).to(autoDisposable(this)).subscribe({ destination ->
            Timber.d("handleDeeplink destination $destination")
            when (destination) {
                is TabDestination -> handleTabTypeLink(
                    when (destination) {
                        // Deep-link tab names map to UI tab types; Search opens the ARCHIVE tab.
                        Destination.Home -> TabPage.TabPageType.START
                        Destination.Search -> TabPage.TabPageType.ARCHIVE
                        Destination.MyContent -> TabPage.TabPageType.MY_CONTENT
                        Destination.Podcast -> TabPage.TabPageType.PODCASTS
                        Destination.Settings -> TabPage.TabPageType.SETTINGS
                        Destination.Titles -> TabPage.TabPageType.TITLE_PAGE
                    }
                )
                is ReplicaDestination -> when (destination) {
                    is Destination.CollectiveWork -> handleReplicaDestination(
                        destination.issueIdentifier,
                        ReplicaSubDestination.CollectiveWork
                    )
                    is Destination.Article ->
                        handleReplicaDestination(
                            destination.issueIdentifier,
                            ReplicaSubDestination.Article(destination.articleId)
                        ) {
                            // The configure lambda refines the download request before fetch, here
                            // by selecting the article.
                            setArticleId(destination.articleId)
                        }
                    is Destination.Publication -> handleReplicaDestination(destination.issueIdentifier, null)
                    is Destination.LatestPublication -> openLatestIssue(destination.titleId)
                    is Destination.ReplicaSpread ->
                        handleReplicaDestination(destination.issueIdentifier, null) {
                            // A spread link also carries its page numbers into the request.
                            setPage(destination.spreadNumber, destination.pageNumbers)
                        }
                    is Destination.ReplicaOverview -> handleReplicaDestination(
                        destination.issueIdentifier,
                        ReplicaSubDestination.Overview
                    )
                }
                is ScreenDestination -> {
                    // Screen destinations are forwarded unchanged for the view to open.
                    startPageDestinationSubject.onNext(StartPageDestination.Screen(destination))
                }
                // Unknown links are only logged and cause no navigation.
                Destination.Unknown -> {
                    Timber.w("Unknown deeplink $deeplink")
                }
            }
        }, {
            Timber.e(it, "handleDeeplink failed")
        })
    }

    /**
     * Builds a download request for the issue, applies configure (identity by default), and on
     * callback pushes a Replica destination; the callback must supply a non-null identifier and
     * issue, or the !! throws.
     */
    private fun handleReplicaDestination(
        issueIdentifier: IssueIdentifier,
        destination: ReplicaSubDestination? = null,
        configure: IssueDownloadService.IssueSpecifier.() -> IssueDownloadService.IssueSpecifier = { this }
    ) {
        IssueDownloadService.forIssue(issueIdentifier).configure().with { identifier, issue, spread, page, position ->
            startPageDestinationSubject.onNext(
                StartPageDestination.Replica(
                    identifier!!,
                    issue!!,
                    spread,
                    page,
                    position,
                    null,
                    destination
                )
            )
        }.fetch()
    }

    /**
     * Requests only the single latest issue and opens the first item; an empty or failed result is
     * only logged.
     */
    private fun openLatestIssue(titleId: Int) {
        issueManager.requestLatestIssuesStream(titleId, 1)
            .to(autoDisposable(this))
            .subscribe({
                if (it.indicatesSuccess() && it.data.isNotEmpty()) {
                    handleReplicaDestination(it.data[0].identifier, null)
                } else {
                    Timber.e("openLatestIssue failed")
                }
            })
    }

    /**
     * Waits for the first UI model; an Error model is filtered out, so nothing happens. A tab type
     * missing from the visible tabs gives index -1 and is ignored.
     */
    private fun handleTabTypeLink(tabType: TabPage.TabPageType) {
        Timber.d("handleTabTypeLink $tabType")
        startPageUiState.firstElement()
            .ofType(StartPageModel.Success::class.java)
            .map { it.tabPagesModel.tabPages }
            .to(autoDisposable(this))
            .subscribe({ tabPages ->
                val index = tabPages.indexOfFirst { it.type == tabType }
                if (index >= 0) {
                    Timber.d("handleTabTypeLink found $index")
                    startPageDestinationSubject.onNext(StartPageDestination.Tab(index))
                }
            }, {
                Timber.e(it, "handleTabTypeLink failed")
            })
    }

    /**
     * Matches the first CUSTOM tab whose URL parses equal to the base URI. Any exception while
     * parsing, such as a missing url, counts as no match; if no tab matches, nothing is pushed.
     */
    private fun handleCustomTabLink(customTabBasePath: Uri, customTabPath: Uri?) {
        Timber.d("handleCustomTabLink $customTabBasePath $customTabPath")
        startPageUiState.firstElement()
            .ofType(StartPageModel.Success::class.java)
            .map { it.tabPagesModel.tabPages }
            .to(autoDisposable(this))
            .subscribe({ tabPages ->
                val tab = tabPages.withIndex().firstOrNull { (_, tabPage) ->
                    tabPage.type == TabPage.TabPageType.CUSTOM &&
                            runCatching { Uri.parse(tabPage.customTabProperties?.url) }
                                .map { it == customTabBasePath }
                                .getOrDefault(false)
                }
                if (tab != null) {
                    Timber.d("handleCustomTabLink found $customTabPath")
                    // Passes the tab's visible index together with the full path from the intent.
                    startPageDestinationSubject.onNext(StartPageDestination.CustomTab(tab.index, customTabPath))
                }
            }, {
                Timber.e(it, "handleCustomTabLink failed")
            })
    }

    /**
     * Sentinel marking the destination subject as consumed; consumeStartPageDestination filters it
     * out.
     */
    data object EmptyStartPageDestination : StartPageDestination
    /**
     * Marker for the side effects delivered through uiEvents.
     */
    interface StartPageSideEffect
    data object ShowSubscriptionDialog : StartPageSideEffect
    /**
     * Carries the issue and the callback given to showAccessDialog.
     */
    data class ShowPurchaseDialog(
        val issueInfo: IssueInfo,
        val retryCallback: Runnable,
    ) : StartPageSideEffect

    /**
     * Wraps each side effect so it can be posted to uiEventsSubject.
     */
    data class StartPageUiEvent(
        val sideEffect: StartPageSideEffect
    ) : UiOneTimeEvent<StartPageSideEffect>(
        sideEffect
    )
}
