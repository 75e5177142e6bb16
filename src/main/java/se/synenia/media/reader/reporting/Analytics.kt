/*
 * Collects in-app usage events, such as title, issue, article, replica page, banner, push and
 * favourite actions, and sends each one to a list of analytics reporters. Each reporter is held in
 * a wrapper together with the statistics module that filters its events. The public send methods
 * build a callback that turns domain objects into parameter objects, and send either runs that
 * callback against every wrapper or queues it in memory until consent status is first known. init
 * subscribes to the analytics settings; each emission sets the base URL and reporter list, then
 * starts a consent subscription whose first event or error sets readyToSend and replays the queue.
 * Consent updates push per-reporter consent flags and a consent report to each reporter, and a
 * process stop asks each reporter to dispatch.
 */
package se.synenia.media.reader.reporting

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import se.synenia.media.reader.base.ssl.PrenlySSLConfigurationProvider
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.consentmanagement.ConsentManagementReport
import se.synenia.media.reader.consentmanagement.isNoCmp
import se.synenia.media.reader.database.TitleCache
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.media.reader.utils.DateUtils
import se.synenia.media.reader.utils.IssueTitleFinder
import se.synenia.media.reader.utils.Preferences
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.ReplicaPage
import se.synenia.prenly.domain.model.Title
import se.synenia.prenly.domain.reporting.model.PrenlyticsStatisticsModule
import se.synenia.prenly.domain.reporting.model.PulseStatisticsModule
import se.synenia.prenly.domain.reporting.model.Statistics
import se.synenia.prenly.domain.reporting.model.StatisticsModule
import unnamed.AnalyticsReporter
import unnamed.AppOpenParams
import unnamed.ArticleOpenParams
import unnamed.BannerClickParams
import unnamed.ConsentReport
import unnamed.DefaultFirebaseAnalyticsReporter
import unnamed.ExternalUrlClickedParams
import unnamed.FavoriteChangedParams
import unnamed.FirebaseAnalyticsReporter
import unnamed.FirebaseStatisticsProvider
import unnamed.Logger
import unnamed.PrenlyConsents
import unnamed.PrenlyticsConfigProvider
import unnamed.PrenlyticsReporter
import unnamed.PrenlyticsReporterConfiguration
import unnamed.PublicationOpenParams
import unnamed.PulseConfiguration
import unnamed.PushNotificationOpenParams
import unnamed.ReplicaBoxLinkClickParams
import unnamed.ReplicaBoxLinkViewParams
import unnamed.ReplicaPageOpenParams
import unnamed.ReporterInitConfiguration
import io.reactivex.rxjava3.internal.operators.observable.ObservableHide
import unnamed.TitleOpenParams
import unnamed.TitlesOverviewOpenParams
import androidx.lifecycle.DefaultLifecycleObserver as LifecycleCallbacks
import androidx.lifecycle.LifecycleOwner as LifecycleComponent
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Receives the unwrapped reporter that passed the event filter and performs one logging call on
 * it.
 */
typealias AnalyticsCallback = (AnalyticsReporter) -> Unit

object Analytics : KoinComponent {
    /**
     * Stays false until the first consent callback, success or error, from subscribeForCmpUpdates;
     * while it is false, every event goes into eventsQueue instead of to the reporters.
     */
    private var readyToSend: Boolean = false
    /**
     * Assigned only in initReportersBasedOnConfig; the send path reads it only after readyToSend
     * is true, and readyToSend is set by a subscription started after the assignment.
     */
    private lateinit var reporters: List<AnalyticsReporterWrapper>
    /**
     * Actions recorded before readyToSend; each one is later run against every wrapper, and the
     * queue never holds more than MAX_IN_MEMORY_QUEUE - 1 entries.
     */
    private val eventsQueue: LinkedList<(AnalyticsReporterWrapper) -> Unit> = LinkedList()

    /**
     * Written from the settings subscription and read by toDeeplinkAbsoluteUrl; marked volatile so
     * a new value is visible to whichever thread builds the URLs.
     */
    @Volatile
    private var appBaseUrl: String? = null

    /**
     * The title is resolved from TitleCache at call time; if it is not cached, nothing is sent or
     * queued.
     */
    fun sendTitleOpen(titleId: Int) {
        TitleCache.getTitle(titleId)?.let { title ->
            send(EVENT_TITLE_OPEN) { reporter ->
                titleOpenAction(title, reporter)
            }
        }
    }

    fun sendTitlesOverviewOpen() {
        send(EVENT_TITLES_OVERVIEW_OPEN) { reporter ->
            titlesOverviewOpenAction(reporter)
        }
    }

    @JvmStatic
    fun sendAppOpen(isOpen: Boolean) {
        send(EVENT_APP_OPEN) { reporter ->
            appOpenAction(isOpen, reporter)
        }
    }

    /**
     * The callback captures the issue and article, so title lookups, slugs and URLs are computed
     * only when it runs, which may be later, when the queue is replayed.
     */
    @JvmStatic
    fun sendArticleOpen(issue: Issue, article: Article?) {
        // A null article drops the event before it can be queued.
        if (article == null) {
            return
        }
        send(EVENT_ARTICLE_OPEN) { reporter ->
            articleOpenAction(issue, article, reporter)
        }
    }

    @JvmStatic
    fun sendBannerClick(bannerType: String, destinationUrl: String) {
        send(EVENT_BANNER_CLICK) { reporter ->
            bannerClickAction(bannerType, destinationUrl, reporter)
        }
    }

    @JvmStatic
    fun sendExternalUrlOpen(url: String) {
        send(EVENT_EXTERNAL_URL_CLICKED) { reporter ->
            externalUrlOpenAction(url, reporter)
        }
    }

    @JvmStatic
    fun sendFavoriteTitleAdd(title: Title) {
        send(EVENT_FAVORITE_TITLE_ADD) { reporter ->
            favoriteTitleAddAction(title, reporter)
        }
    }

    @JvmStatic
    fun sendFavoriteTitleRemove(title: Title) {
        send(EVENT_FAVORITE_TITLE_REMOVE) { reporter ->
            favoriteTitleRemoveAction(title, reporter)
        }
    }

    @JvmStatic
    fun sendPublicationOpen(issue: Issue) {
        send(EVENT_PUBLICATION_OPEN) { reporter ->
            publicationOpenAction(issue, reporter)
        }
    }

    @JvmStatic
    fun sendPushMessageOpen(
        notificationUid: String,
        sentAt: String,
        title: String?,
        body: String
    ) {
        send(EVENT_PUSH_NOTIFICATION_OPEN) { reporter ->
            pushMessageOpenAction(notificationUid, sentAt, title, body, reporter)
        }
    }

    @JvmStatic
    fun sendReplicaBoxLinkClick(
        issue: Issue,
        posInBox: Int,
        boxUrl: String,
        destinationUuid: String?
    ) {
        send(EVENT_REPLICA_BOX_LINK_CLICK) { reporter ->
            replicaBoxLinkClickAction(
                boxUrl,
                destinationUuid,
                issue,
                posInBox,
                reporter
            )
        }
    }

    @JvmStatic
    fun sendReplicaBoxLinkView(
        issue: Issue,
        posInBox: Int,
        boxUrl: String,
        destinationUuid: String?
    ) {
        send(EVENT_REPLICA_BOX_LINK_VIEW) { reporter ->
            replicaBoxLinkViewAction(
                boxUrl,
                destinationUuid,
                issue,
                posInBox,
                reporter
            )
        }
    }

    /**
     * readerType selects whether the page's spread path is reported, as shown in
     * replicaPageOpenAction.
     */
    @JvmStatic
    fun sendReplicaPageOpen(issue: Issue, page: ReplicaPage?, readerType: Int) {
        // A null page drops the event before it can be queued.
        if (page == null) {
            return
        }
        send(EVENT_REPLICA_PAGE_OPEN) { reporter ->
            replicaPageOpenAction(issue, page, readerType, reporter)
        }
    }

    /**
     * Builds the page-open parameters, reporting the spread path only when readerType is 2 and the
     * page belongs to a spread, and the page's own path otherwise.
     */
    private fun replicaPageOpenAction(
        issue: Issue,
        page: ReplicaPage,
        readerType: Int,
        reporter: AnalyticsReporter
    ) {
        // May be null when the page is not part of a spread; the part slug then falls back to an
        // empty string below.
        val replicaSpread = issue.getReplicaSpreadByPage(page)
        val relativePath = if (readerType == 2 && replicaSpread != null) {
            replicaSpread.relativePath
        } else {
            page.relativePath
        }
        // Null when no base URL has arrived from the settings or the chosen path is null or blank.
        val deeplinkUrl = toDeeplinkAbsoluteUrl(relativePath)
        // The !! on issue.id and the slug getters throw on null values;
        // invokeReporterWithCrashlyticsWrapper catches that exception, records it, and no further
        // reporters receive this event.
        reporter.logReplicaPageOpen(
            ReplicaPageOpenParams(
                page.pageNumber,
                issue.titleId.toString(),
                getSlug(IssueTitleFinder.getAndSaveTitleForIssue(issue)),
                issue.id!!,
                getSlug(issue),
                replicaSpread?.partSlug ?: "",
                DateUtils.toMediumDateStamp(issue.publicationDate),
                deeplinkUrl
            )
        )
    }

    private fun appOpenAction(isOpen: Boolean, reporter: AnalyticsReporter) {
        reporter.logAppOpen(AppOpenParams(isOpen))
    }

    /**
     * Add and remove share the same parameter shape, the title id as a string and its slug, and
     * differ only in the reporter method called.
     */
    private fun favoriteTitleAddAction(
        title: Title,
        reporter: AnalyticsReporter
    ) {
        reporter.logFavoriteAdded(
            FavoriteChangedParams(
                title.id.toString(),
                getSlug(title)
            )
        )
    }

    private fun favoriteTitleRemoveAction(
        title: Title,
        reporter: AnalyticsReporter
    ) {
        reporter.logFavoriteRemoved(
            FavoriteChangedParams(
                title.id.toString(),
                getSlug(title)
            )
        )
    }

    private fun externalUrlOpenAction(
        url: String,
        reporter: AnalyticsReporter
    ) {
        reporter.logExternalUrlClicked(ExternalUrlClickedParams(url))
    }

    private fun bannerClickAction(bannerType: String, destinationUrl: String, reporter: AnalyticsReporter) {
        reporter.logBannerClick(BannerClickParams(bannerType, destinationUrl))
    }

    /**
     * Reports title, issue and article identity with the article deep link; article.sectionSlug
     * and article.slug must be non-null or the event throws inside the send wrapper.
     */
    private fun articleOpenAction(
        issue: Issue,
        article: Article,
        reporter: AnalyticsReporter
    ) {
        reporter.logArticleOpen(
            ArticleOpenParams(
                issue.titleId.toString(),
                getSlug(IssueTitleFinder.getAndSaveTitleForIssue(issue)),
                issue.id!!,
                getSlug(issue),
                DateUtils.toMediumDateStamp(issue.publicationDate),
                article.id.toString(),
                article.externalId,
                article.name,
                getSlug(article),
                article.sectionSlug!!,
                toDeeplinkAbsoluteUrl(article.relativePath)
            )
        )
    }

    private fun pushMessageOpenAction(
        notificationUid: String,
        sentAt: String,
        title: String?,
        body: String,
        reporter: AnalyticsReporter
    ) {
        reporter.logPushNotificationOpen(
            PushNotificationOpenParams(
                notificationUid,
                sentAt,
                title,
                body
            )
        )
    }

    /**
     * Issue slug, id and medium date stamp come first here, then the title slug and id, which is a
     * different order from the article and page parameter objects.
     */
    private fun publicationOpenAction(
        issue: Issue,
        reporter: AnalyticsReporter
    ) {
        reporter.logPublicationOpen(
            PublicationOpenParams(
                getSlug(issue),
                issue.id!!,
                DateUtils.toMediumDateStamp(issue.publicationDate),
                getSlug(IssueTitleFinder.getAndSaveTitleForIssue(issue)),
                issue.titleId.toString()
            )
        )
    }

    /**
     * Click and view produce identical parameter sets; only the reporter method differs.
     */
    private fun replicaBoxLinkClickAction(
        boxUrl: String,
        destinationUuid: String?,
        issue: Issue,
        posInBox: Int,
        reporter: AnalyticsReporter
    ) {
        reporter.logReplicaBoxLinkClick(
            ReplicaBoxLinkClickParams(
                posInBox,
                boxUrl,
                destinationUuid,
                getSlug(IssueTitleFinder.getAndSaveTitleForIssue(issue)),
                issue.titleId.toString(),
                DateUtils.toMediumDateStamp(issue.publicationDate),
                getSlug(issue),
                issue.id!!
            )
        )
    }

    private fun replicaBoxLinkViewAction(
        boxUrl: String,
        destinationUuid: String?,
        issue: Issue,
        posInBox: Int,
        reporter: AnalyticsReporter
    ) {
        reporter.logReplicaBoxLinkView(
            ReplicaBoxLinkViewParams(
                posInBox,
                boxUrl,
                destinationUuid,
                getSlug(IssueTitleFinder.getAndSaveTitleForIssue(issue)),
                issue.titleId.toString(),
                DateUtils.toMediumDateStamp(issue.publicationDate),
                getSlug(issue),
                issue.id!!
            )
        )
    }

    /**
     * Uses the fixed path /titles, so the URL is null only when no base URL has been received yet.
     */
    private fun titlesOverviewOpenAction(
        reporter: AnalyticsReporter
    ) {
        reporter.logTitlesOverviewOpen(
            TitlesOverviewOpenParams(
                toDeeplinkAbsoluteUrl("/titles")
            )
        )
    }

    /**
     * Unlike the nullable getSlug overloads, this reads title.slug directly and throws when it is
     * null.
     */
    private fun titleOpenAction(title: Title, reporter: AnalyticsReporter) {
        reporter.logTitleOpen(
            TitleOpenParams(
                title.id.toString(),
                title.slug!!,
                toDeeplinkAbsoluteUrl(title.relativePath)
            )
        )
    }

    /**
     * A null title yields an empty slug, which happens when IssueTitleFinder finds no title; a
     * title without a slug throws.
     */
    private fun getSlug(title: Title?): String {
        return if (title == null) "" else title.slug!!
    }

    /**
     * Same rule as the title overload: a null issue gives an empty string, while a null slug
     * throws.
     */
    private fun getSlug(issue: Issue?): String {
        return if (issue == null) "" else issue.slug!!
    }

    private fun getSlug(article: Article) = article.slug!!

    /**
     * Every event passes through here: queueing or delivery is decided by the wrapper call, and
     * filtering is applied per reporter by invokeIfEventEnabled.
     */
    private fun send(eventName: String, onLogEnabled: AnalyticsCallback) {
        invokeReporterWithCrashlyticsWrapper { wrapper ->
            invokeIfEventEnabled(onLogEnabled, eventName, wrapper)
        }
    }

    /**
     * Decides per reporter whether onLogEnabled runs. Firebase reporters always receive the event.
     * Other reporters need a statistics module: a null eventsToTrack means all events are
     * accepted, and otherwise the event name must be in the list. A reporter with no module
     * receives nothing, so a Prenlytics wrapper built without a Prenlytics module in the config
     * drops every event.
     */
    private inline fun invokeIfEventEnabled(
        onLogEnabled: AnalyticsCallback,
        eventName: String,
        wrapper: AnalyticsReporterWrapper
    ) {
        // The callback receives the delegate, not the wrapper, so type checks in the action code
        // see the concrete reporter.
        val reporter = wrapper.delegateReporter
        // if firebase, then process anyway
        if (reporter is FirebaseAnalyticsReporter) {
            onLogEnabled(reporter)
            return
        }
        // other reporters only get the events their statistics module tracks
        val statisticsModule = wrapper.statisticsModule
        if (statisticsModule != null) {
            if (statisticsModule.eventsToTrack == null) {
                onLogEnabled(reporter)
                return
            } else if (statisticsModule.eventsToTrack?.contains(eventName) == true) {
                onLogEnabled(reporter)
                return
            }
        }
        // Reached only when the event is filtered out for this reporter.
        Logger.info()
    }

    /**
     * Runs the action on every wrapper once sending is allowed, or stores it for replay otherwise.
     */
    private fun invokeReporterWithCrashlyticsWrapper(action: (AnalyticsReporterWrapper) -> Unit) {
        if (readyToSend) {
            try {
                // A single try surrounds the whole loop, so an exception from one reporter stops
                // delivery of that event to the reporters after it.
                reporters.forEach { wrapper -> action(wrapper) }
            } catch (e: Exception) {
                Logger.warn()
                Crashlytics.recordException(e)
            }
        } else {
            Logger.debug()
            eventsQueue.add(action)
            // The size check comes after the add, so the tenth queued event pushes out the oldest:
            // with MAX_IN_MEMORY_QUEUE = 10, the queue goes from 9 to 10 entries and back to 9.
            if (eventsQueue.size >= MAX_IN_MEMORY_QUEUE) {
                eventsQueue.removeFirst()
            }
        }
    }

    /**
     * The subscription result is not kept, so it is never disposed; SuppressLint silences the lint
     * warning about the ignored return value.
     */
    @SuppressLint("CheckResult")
    private fun initUsingAppConfig(context: Context, reporterInitConfigurations: List<ReporterInitConfiguration>) {
        val configRepository = ConfigurationRepositoryFactory.getRepo()
        // Each emission is destructured into statistics, app name and base URL, and it both
        // rebuilds the reporters and opens another consent subscription.
        ObservableHide(configRepository.analyticsSettings)
            .subscribe(
                { (statistics, appName, appBaseUrl) ->
                    initReportersBasedOnConfig(context, reporterInitConfigurations, statistics, appName, appBaseUrl)
                    // Consent handling starts only after reporters has been assigned, which is
                    // what makes reading reporters safe once readyToSend flips.
                    subscribeForCmpUpdates()
                },
                {
                    // On a settings error, reporters are never assigned and readyToSend stays
                    // false, so events keep accumulating in the bounded queue.
                    Logger.warn()
                }
            )
    }

    /**
     * Builds one Firebase reporter per init configuration, then appends a single Prenlytics
     * reporter, and wraps each one with the statistics module that will filter its events.
     */
    private fun initReportersBasedOnConfig(
        context: Context,
        reporterInitConfigurations: List<ReporterInitConfiguration>,
        statisticsConfig: Statistics,
        appName: String?,
        appBaseUrl: String?
    ) {
        // Stored before the reporters exist, so deep links built by replayed events already use
        // the new base URL.
        Analytics.appBaseUrl = appBaseUrl
        // Taken from Koin through KoinComponent.get; this fails if no
        // PrenlySSLConfigurationProvider is registered.
        val sslConfigurationProvider: PrenlySSLConfigurationProvider = get()
        // reports configurations of unsupported types
        if (!reporterInitConfigurations.all { it is ReporterInitConfiguration }) {
            Logger.error()
        }
        val prenlyticsReporters = listOf<AnalyticsReporter>(PrenlyticsReporter(context, sslConfigurationProvider))
        // Replaces the whole list on every settings emission; the earlier reporter instances are
        // simply dropped.
        reporters =
            reporterInitConfigurations.filterIsInstance<ReporterInitConfiguration>()
                .map<ReporterInitConfiguration, AnalyticsReporter> { DefaultFirebaseAnalyticsReporter(context) }
                .plus(prenlyticsReporters)
                .map { reporter ->
                    when (reporter) {
                        is FirebaseAnalyticsReporter -> {
                            // Firebase reporters get global event data from Preferences and no
                            // statistics module, since invokeIfEventEnabled passes them everything
                            // anyway.
                            reporter.statisticsProvider = object : FirebaseStatisticsProvider {
                                override fun getGlobalEventData() = Preferences.getGlobalEventData()
                            }
                            AnalyticsReporterWrapper(reporter, null)
                        }
                        is PrenlyticsReporter -> {
                            // Only the first Prenlytics module in the config is used; if there is
                            // none, the provider returns a null configuration and the wrapper gets
                            // a null module.
                            val prenlyticsModule =
                                statisticsConfig.modules.filterIsInstance<PrenlyticsStatisticsModule>().firstOrNull()
                            // the reporter sets up its connection when the provider is assigned
                            reporter.configProvider = object : PrenlyticsConfigProvider {
                                override fun getGlobalEventData() = Preferences.getGlobalEventData()
                                // Converts the timeout from seconds to milliseconds, for example
                                // 1800 seconds to 1,800,000, and substitutes an empty string for a
                                // missing app name.
                                override fun getPrenlyticsReporterConfiguration(): PrenlyticsReporterConfiguration? =
                                    prenlyticsModule?.config?.let { config ->
                                        PrenlyticsReporterConfiguration(
                                            config.url,
                                            config.apiKey,
                                            config.maxBatchSize,
                                            TimeUnit.MILLISECONDS.convert(config.visitIdTimeoutSecs.toLong(), TimeUnit.SECONDS),
                                            appName ?: ""
                                        )
                                    }
                            }
                            AnalyticsReporterWrapper(reporter, prenlyticsModule)
                        }
                        else -> {
                            // Kept in the list with no module, so this reporter would receive no
                            // events under invokeIfEventEnabled.
                            Logger.error()
                            AnalyticsReporterWrapper(reporter, null)
                        }
                    }
                }
    }

    /**
     * Called on every settings emission, and the result is not kept, so repeated emissions leave
     * several consent subscriptions active.
     */
    @SuppressLint("CheckResult")
    private fun subscribeForCmpUpdates() {
        ConsentManagementModuleHolder.subscribeForConsentModuleStatusChanges()
            .subscribe(
                {
                    // Consent flags are pushed to the reporters before the queue is flushed, so
                    // replayed events are sent under the current consent state.
                    updateReportersCmpStatus()
                    onConsentStatusChanged()
                },
                {
                    // An error still opens the gate, so queued events are sent even when consent
                    // status could not be obtained.
                    Logger.verbose()
                    onConsentStatusChanged()
                }
            )
    }

    /**
     * Acts only on the first call; later consent changes update the reporters but do not touch the
     * queue.
     */
    private fun onConsentStatusChanged() {
        if (!readyToSend) {
            Logger.debug()
            // Set before the replay so that invokeReporterWithCrashlyticsWrapper delivers each
            // queued action instead of adding it back to the queue being iterated.
            readyToSend = true
            for (action in eventsQueue) {
                invokeReporterWithCrashlyticsWrapper(action)
            }
            eventsQueue.clear()
        }
    }

    /**
     * Gives each reporter two flags: consent for its analytics feature, and consent for user
     * tracking, which is false for Firebase. It also hands over a consent report, except that
     * Prenlytics gets null when the report shows there is no CMP.
     */
    private fun updateReportersCmpStatus() {
        val consentManagementReport = ConsentManagementModuleHolder.getConsentReport()
        // Lazy, so the conversion runs at most once, and not at all if no reporter needs it.
        val consentReport: ConsentReport by lazy { consentManagementReport.toShared() }
        reporters.forEach { wrapper ->
            val reporter = wrapper.delegateReporter
            reporter.setupConsent(
                ConsentManagementModuleHolder.hasConsentForFeature(mapReporterToCmpFeature(reporter)),
                isUserTrackingAllowedForReporter(reporter)
            )
            reporter.setConsentReport(
                if (reporter is PrenlyticsReporter && consentManagementReport.isNoCmp()) null else consentReport
            )
        }
    }

    /**
     * A reporter with no tracking feature, such as Firebase, is treated as not allowed to track
     * users.
     */
    private fun isUserTrackingAllowedForReporter(reporter: AnalyticsReporter): Boolean {
        return mapReporterToCmpUserTrackingFeature(reporter)?.let { feature ->
            ConsentManagementModuleHolder.hasConsentForFeature(feature)
        } ?: false
    }

    /**
     * Throws UnsupportedOperationException for any other reporter type; updateReportersCmpStatus
     * has no catch, so that exception reaches the subscription's error handler.
     */
    private fun mapReporterToCmpFeature(reporter: AnalyticsReporter): Cmp.Feature {
        return when (reporter) {
            is FirebaseAnalyticsReporter -> Cmp.Feature.FIREBASE_ANALYTICS
            is PrenlyticsReporter -> Cmp.Feature.PRENLYTICS_ANALYTICS
            is AnalyticsReporterWrapper -> mapReporterToCmpFeature(reporter.delegateReporter)
            else -> throw UnsupportedOperationException("Reporter not handled: ${reporter::class.qualifiedName}")
        }
    }

    /**
     * The wrapper case unwraps recursively; unknown types log and yield null rather than throwing.
     */
    private fun mapReporterToCmpUserTrackingFeature(reporter: AnalyticsReporter): Cmp.Feature? {
        return when (reporter) {
            is FirebaseAnalyticsReporter -> null
            is PrenlyticsReporter -> Cmp.Feature.PRENLYTICS_USER_TRACKING
            is AnalyticsReporterWrapper -> mapReporterToCmpUserTrackingFeature(reporter.delegateReporter)
            else -> {
                Logger.info()
                null
            }
        }
    }

    /**
     * Registers the process lifecycle observer right away, while the reporters are built
     * asynchronously once the settings arrive.
     */
    @JvmStatic
    fun init(context: Context, reporterInitConfigurations: List<ReporterInitConfiguration>) {
        initUsingAppConfig(context, reporterInitConfigurations)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver)
    }

    /**
     * Copies the consent module report into the shared ConsentReport; any purpose missing from the
     * consent status map counts as not granted.
     */
    private fun ConsentManagementReport.toShared(): ConsentReport {
        val type = moduleType
        val purposeConsentsStatus = purposeConsentsStatus
        val serviceConsentsStatus = serviceConsentsStatus
        val prenlyConsents = prenlyConsentsStatus?.let { status ->
            PrenlyConsents(
                status[Cmp.Purpose.ANALYTICAL] ?: false,
                status[Cmp.Purpose.FUNCTIONAL] ?: false,
                status[Cmp.Purpose.MARKETING] ?: false
            )
        }
        val tcString = tcString
        return ConsentReport(type, purposeConsentsStatus, serviceConsentsStatus, prenlyConsents, tcString)
    }

    /**
     * Returns null when the module has no config or no consent purpose mapping, and otherwise
     * copies the four purpose lists.
     */
    private fun toPulseConfiguration(module: PulseStatisticsModule): PulseConfiguration? {
        return module.config?.consentPurposeMapping?.let {
            PulseConfiguration(
                it.analytics.toList(),
                it.marketing.toList(),
                it.advertisement.toList(),
                it.personalization.toList(),
            )
        }
    }

    /**
     * Delegates every AnalyticsReporter call to the wrapped reporter, and carries the module used
     * for event filtering alongside it.
     */
    internal data class AnalyticsReporterWrapper(
        val delegateReporter: AnalyticsReporter,
        val statisticsModule: StatisticsModule? = null,
    ) : AnalyticsReporter by delegateReporter

    /**
     * Only onStop does anything; every other lifecycle callback is empty.
     */
    object AppLifecycleObserver : LifecycleCallbacks {

        override fun onCreate(owner: LifecycleComponent) {}

        override fun onDestroy(owner: LifecycleComponent) {}

        override fun onPause(owner: LifecycleComponent) {}

        override fun onResume(owner: LifecycleComponent) {}

        override fun onStart(owner: LifecycleComponent) {}

        /**
         * When the whole process moves to the background, each reporter is asked to dispatch; the
         * isInitialized check covers stops that happen before the settings have arrived.
         */
        override fun onStop(owner: LifecycleComponent) {
            if (::reporters.isInitialized) {
                reporters.forEach { it.dispatch() }
            }
        }
    }

    /**
     * Returns null when either the base URL or the deep link is missing, and callers pass that
     * null through to the parameter objects.
     */
    private fun toDeeplinkAbsoluteUrl(deeplink: String?): String? {
        val appBaseUrl = this.appBaseUrl
        return if (appBaseUrl == null || deeplink.isNullOrBlank()) {
            null
        } else {
            // path() replaces the base URL's path rather than appending to it: the scheme and host
            // are kept, and a base path segment would be lost in favour of the deep link.
            Uri.parse(appBaseUrl).buildUpon().path(deeplink).build().toString()
        }
    }

    /**
     * These names are what statistics modules list in eventsToTrack, so changing a value stops
     * delivery to modules that list the old name.
     */
    const val EVENT_TITLE_OPEN = "title_open"
    const val EVENT_APP_OPEN = "prenly_app_open"
    const val EVENT_ARTICLE_OPEN = "article_open"
    const val EVENT_BANNER_CLICK = "banner_click"
    const val EVENT_EXTERNAL_URL_CLICKED = "external_url_clicked"
    const val EVENT_FAVORITE_TITLE_ADD = "favorite_title_add"
    const val EVENT_FAVORITE_TITLE_REMOVE = "favorite_title_remove"
    const val EVENT_PUBLICATION_OPEN = "publication_open"
    const val EVENT_PUSH_NOTIFICATION_OPEN = "prenly_push_notification_open"
    const val EVENT_REPLICA_BOX_LINK_CLICK = "replica_box_link_click"
    const val EVENT_REPLICA_BOX_LINK_VIEW = "replica_box_link_view"
    const val EVENT_REPLICA_PAGE_OPEN = "replica_page_open"
    const val EVENT_TITLES_OVERVIEW_OPEN = "titles_overview_open"
    /**
     * The queue limit used in invokeReporterWithCrashlyticsWrapper; because the eviction check
     * follows the add, the queue holds at most nine events.
     */
    const val MAX_IN_MEMORY_QUEUE = 10
}
