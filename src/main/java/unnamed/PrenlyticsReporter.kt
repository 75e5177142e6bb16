/*
 * Each log method turns its params into key/value properties and passes them to track. track
 * checks the configuration and consent, updates the visit id, builds one JSON event and queues it,
 * and calls dispatch once the queue reaches maxBatchSize. dispatch posts the whole queue as one
 * JSON body with the API key header and empties the queue before the request runs. track and
 * dispatch lock the same instance, so no event is added while a batch is being taken.
 * configProvider must be set, and setupConsent called with tracking allowed, before any event is
 * kept.
 */
package unnamed

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import se.synenia.media.reader.base.ssl.PrenlySSLConfigurationProvider
import se.synenia.media.reader.reporting.Analytics
import timber.log.Timber
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Sends the app's events in batches to the event collector the app config names. Nothing is kept
 * without a collector or without the analytics consent; the user's ids go along only with the
 * user-tracking consent. A visit id groups events until visitIdTimeoutMs passes without one.
 */
class PrenlyticsReporter(
    context: Context,
    @Suppress("unused") private val sslConfigurationProvider: PrenlySSLConfigurationProvider,
) : AnalyticsReporter {
    /**
     * It is set from outside after construction. While it is null or yields no configuration,
     * track drops events and dispatch sends nothing.
     */
    var configProvider: PrenlyticsConfigProvider? = null

    // 15 s to connect and for the whole request, as the first commit's collector client (SwitchFunction1 case 9)
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * These are the events waiting for the next batch, in the order they were tracked; they are
     * read and changed only inside the synchronized track and dispatch.
     */
    private val events = mutableListOf<JSONObject>()
    /**
     * Both consents start false, so nothing is kept until setupConsent allows tracking.
     */
    private var trackingAllowed = false
    private var userTrackingAllowed = false
    /**
     * When it is set, every kept event carries a consent block built from it; when it is null, the
     * block is left out.
     */
    private var consentReport: ConsentReport? = null
    /**
     * Because lastEventAt starts at zero, the first kept event opens a new visit unless
     * visitIdTimeoutMs is as large as the current epoch milliseconds.
     */
    private var visitId = ""
    private var lastEventAt = 0L

    override fun setupConsent(trackingAllowed: Boolean, userTrackingAllowed: Boolean) {
        this.trackingAllowed = trackingAllowed
        this.userTrackingAllowed = userTrackingAllowed
    }

    override fun setConsentReport(consentReport: ConsentReport?) {
        this.consentReport = consentReport
    }

    /**
     * Each pair goes to builder.add with the value first and the key second; with no pairs, add is
     * never called.
     */
    private fun track(name: String, vararg fields: Pair<String, Any?>) =
        track(name) { builder -> fields.forEach { (key, value) -> builder.add(value, key) } }

    @Synchronized
    private fun track(name: String, block: (LogEventBuilder) -> Any?) {
        // Events are dropped before the visit clock is read, so a dropped event does not keep a
        // visit alive.
        val config = configProvider?.getPrenlyticsReporterConfiguration() ?: return
        if (!trackingAllowed) return
        val now = System.currentTimeMillis()
        // A gap longer than the timeout starts a new visit, and an equal gap keeps the old one.
        // For example, with a timeout of 1,800,000 ms, events 29 minutes apart share an id and
        // events 31 minutes apart do not. The gap is measured from the last kept event, so steady
        // use keeps one visit going.
        if (now - lastEventAt > config.visitIdTimeoutMs) visitId = UUID.randomUUID().toString()
        lastEventAt = now
        // The block fills a fresh LogEventBuilder; its return value is ignored, and only
        // properties is used.
        val properties = LogEventBuilder().also { block(it) }.properties
        val event = JSONObject().put("name", name).put("app", config.appName).put("visit_id", visitId)
            .put("timestamp", now).put("properties", properties)
        // putOpt leaves a key out when its value is null, so missing ids add no key rather than a
        // JSON null.
        if (userTrackingAllowed) {
            val data = configProvider?.getGlobalEventData()
            event.putOpt("user_id", data?.userId).putOpt("customer_number", data?.customerNumber)
        }
        // The consent fields come from running CaseInvoker(report, 1) on a new UserConsentBuilder.
        // The block holds cmp (report.type), an optional consent_text, and purposes, services and
        // categories from the primary, secondary and category maps.
        consentReport?.let { report ->
            val consent = UserConsentBuilder().also { CaseInvoker(report, 1).invoke(it) }
            event.put("consent", JSONObject().put("cmp", report.type).putOpt("consent_text", consent.consentText)
                .put("purposes", JSONObject(consent.primaryConsents as Map<*, *>))
                .put("services", JSONObject(consent.secondaryConsents as Map<*, *>))
                .put("categories", JSONObject(consent.categoryConsents as Map<*, *>)))
        }
        events.add(event)
        // For example, with maxBatchSize 20 the 20th event posts all 20, and a size of 1 or less
        // posts each event as it arrives. dispatch runs inside this call's lock.
        if (events.size >= config.maxBatchSize) dispatch()
    }

    /** Posts the kept events as one batch; a batch that fails is logged and dropped. */
    @Synchronized
    override fun dispatch() {
        val config = configProvider?.getPrenlyticsReporterConfiguration() ?: return
        if (events.isEmpty()) return
        // toList copies the queue into the body first, so the clear on the next line leaves the
        // payload intact, and later events start a new batch.
        val body = JSONObject().put("events", JSONArray(events.toList())).toString()
        events.clear()
        val request = Request.Builder().url(config.url).header("X-Api-Key", config.apiKey)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // enqueue runs the call on OkHttp's own threads, so the lock is released without waiting
        // on the network.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Timber.w(e)

            // Any status counts as done; closing the response frees its connection.
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    override fun logAppOpen(params: AppOpenParams) =
        track(Analytics.EVENT_APP_OPEN, "push_notifications_enabled" to params.pushNotificationsEnabled)

    override fun logTitleOpen(params: TitleOpenParams) =
        track(Analytics.EVENT_TITLE_OPEN, "title_slug" to params.titleSlug, "title_uid" to params.titleUid)

    override fun logTitlesOverviewOpen(params: TitlesOverviewOpenParams) = track(Analytics.EVENT_TITLES_OVERVIEW_OPEN)

    /**
     * This uses the block overload: CaseInvoker(params, 0) fills the builder instead of fixed
     * pairs.
     */
    override fun logArticleOpen(params: ArticleOpenParams) = track(Analytics.EVENT_ARTICLE_OPEN, CaseInvoker(params, 0))

    override fun logBannerClick(params: BannerClickParams) = track(
        Analytics.EVENT_BANNER_CLICK, "banner_type" to params.bannerType, "destination_url" to params.destinationUrl,
    )

    // No event is kept for external links.
    override fun logExternalUrlClicked(params: ExternalUrlClickedParams) = Unit

    override fun logFavoriteAdded(params: FavoriteChangedParams) =
        track(Analytics.EVENT_FAVORITE_TITLE_ADD, "title_slug" to params.titleSlug, "title_uid" to params.titleUid)

    override fun logFavoriteRemoved(params: FavoriteChangedParams) =
        track(Analytics.EVENT_FAVORITE_TITLE_REMOVE, "title_slug" to params.titleSlug, "title_uid" to params.titleUid)

    override fun logPublicationOpen(params: PublicationOpenParams) = track(
        Analytics.EVENT_PUBLICATION_OPEN, "publication_date" to params.publicationDate, "publication_slug" to params.publicationSlug,
        "publication_uid" to params.publicationUid, "title_slug" to params.titleSlug, "title_uid" to params.titleUid,
    )

    override fun logPushNotificationOpen(params: PushNotificationOpenParams) = track(
        Analytics.EVENT_PUSH_NOTIFICATION_OPEN, "push_notification_uid" to params.pushNotificationUid,
        "push_notification_sent_at" to params.pushNotificationSentAt, "message_title" to params.messageTitle,
        "message_body" to params.messageBody,
    )

    /**
     * Link click and link view send the same keys under different event names.
     */
    override fun logReplicaBoxLinkClick(params: ReplicaBoxLinkClickParams) = with(params) {
        track(
            Analytics.EVENT_REPLICA_BOX_LINK_CLICK, "destination_url" to destinationUrl, "external_link_id" to externalLinkId,
            "title_slug" to titleSlug, "title_uid" to titleUid, "publication_date" to publicationDate,
            "publication_slug" to publicationSlug, "publication_uid" to publicationUid, "page_number" to pageNumber,
        )
    }

    override fun logReplicaBoxLinkView(params: ReplicaBoxLinkViewParams) = with(params) {
        track(
            Analytics.EVENT_REPLICA_BOX_LINK_VIEW, "destination_url" to destinationUrl, "external_link_id" to externalLinkId,
            "title_slug" to titleSlug, "title_uid" to titleUid, "publication_date" to publicationDate,
            "publication_slug" to publicationSlug, "publication_uid" to publicationUid, "page_number" to pageNumber,
        )
    }

    override fun logReplicaPageOpen(params: ReplicaPageOpenParams) = with(params) {
        track(
            Analytics.EVENT_REPLICA_PAGE_OPEN, "title_slug" to titleSlug, "title_uid" to titleUid,
            "publication_date" to publicationDate, "publication_slug" to publicationSlug,
            "publication_uid" to publicationUid, "part_slug" to partSlug, "page_number" to pageNumber,
        )
    }
}
