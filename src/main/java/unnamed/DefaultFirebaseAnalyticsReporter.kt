/*
 * Turns each analytics callback into one Firebase Analytics event. Every log method picks an event
 * name from Analytics plus named values, and send builds the Bundle and hands it to logEvent.
 * Before those values, send adds the user id and customer number from statisticsProvider; while no
 * provider is set, events go out without them. Some events also carry numeric ids taken from their
 * uid strings. setupConsent switches whether Firebase collects anything.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import se.synenia.media.reader.reporting.Analytics

/** Sends the app's events to Firebase Analytics, each with the user's global event data; collection follows the consent. */
class DefaultFirebaseAnalyticsReporter(context: Context) : FirebaseAnalyticsReporter {
    /**
     * One Firebase instance, fetched once, serves every event this reporter sends.
     */
    private val analytics = FirebaseAnalytics.getInstance(context)

    /**
     * Read again on each send, so a provider set later applies from the next event on.
     */
    override var statisticsProvider: FirebaseStatisticsProvider? = null

    /** Null values are left out; "id" params are the numeric form of a uid, left out when it has none. */
    private fun send(name: String, vararg params: Pair<String, Any?>) {
        val bundle = Bundle()
        // The global ids go in first, so each event carries the user id and customer number
        // whenever the provider has them.
        statisticsProvider?.getGlobalEventData()?.let { data ->
            data.userId?.let { bundle.putString("user_id", it) }
            data.customerNumber?.let { bundle.putString("customer_number", it) }
        }
        // Values are added in the order the caller passes them.
        for ((key, value) in params) {
            // Only Long keeps its numeric type. Every other value is sent as text, so an Int page
            // number of 3 goes out as "3".
            when (value) {
                null -> Unit
                is Long -> bundle.putLong(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        // The event is logged even when the bundle is empty, as for an overview open with no ids.
        analytics.logEvent(name, bundle)
    }

    /**
     * Collection follows trackingAllowed alone.
     */
    override fun setupConsent(trackingAllowed: Boolean, userTrackingAllowed: Boolean) =
        analytics.setAnalyticsCollectionEnabled(trackingAllowed)

    override fun setConsentReport(consentReport: ConsentReport?) = Unit

    override fun dispatch() = Unit

    /**
     * The flag goes out as the text "1" or "0", not as a boolean.
     */
    override fun logAppOpen(params: AppOpenParams) =
        send(Analytics.EVENT_APP_OPEN, "push_notifications_enabled" to if (params.pushNotificationsEnabled) "1" else "0")

    /**
     * A title uid of "123" also yields title_id 123. A uid like "abc" gives null, so title_id is
     * left out.
     */
    override fun logTitleOpen(params: TitleOpenParams) = send(
        Analytics.EVENT_TITLE_OPEN, "title_uid" to params.titleUid, "title_slug" to params.titleSlug,
        "title_id" to params.titleUid.toLongOrNull(),
    )

    /**
     * The only values this event carries are the global ids.
     */
    override fun logTitlesOverviewOpen(params: TitlesOverviewOpenParams) = send(Analytics.EVENT_TITLES_OVERVIEW_OPEN)

    override fun logArticleOpen(params: ArticleOpenParams) = with(params) {
        // Both article_id and publication_id are derived from their uid strings. Each is left out
        // when its uid is not numeric.
        send(
            Analytics.EVENT_ARTICLE_OPEN, "article_uid" to articleUid, "article_name" to articleName,
            "article_slug" to articleSlug, "article_external_id" to articleExternalId, "publication_uid" to publicationUid,
            "publication_slug" to publicationSlug, "publication_date" to publicationDate, "section_slug" to sectionSlug,
            "title_uid" to titleUid, "title_slug" to titleSlug, "article_id" to articleUid.toLongOrNull(),
            "publication_id" to publicationUid.toLongOrNull(),
        )
    }

    override fun logBannerClick(params: BannerClickParams) = send(
        Analytics.EVENT_BANNER_CLICK, "banner_type" to params.bannerType, "destination_url" to params.destinationUrl,
    )

    override fun logExternalUrlClicked(params: ExternalUrlClickedParams) =
        send(Analytics.EVENT_EXTERNAL_URL_CLICKED, "url" to params.url)

    override fun logFavoriteAdded(params: FavoriteChangedParams) = send(
        Analytics.EVENT_FAVORITE_TITLE_ADD, "title_uid" to params.titleUid, "title_slug" to params.titleSlug,
    )

    override fun logFavoriteRemoved(params: FavoriteChangedParams) = send(
        Analytics.EVENT_FAVORITE_TITLE_REMOVE, "title_uid" to params.titleUid, "title_slug" to params.titleSlug,
    )

    override fun logPublicationOpen(params: PublicationOpenParams) = send(
        Analytics.EVENT_PUBLICATION_OPEN, "publication_slug" to params.publicationSlug, "publication_uid" to params.publicationUid,
        "publication_id" to params.publicationUid.toLongOrNull(),
        "publication_date" to params.publicationDate, "title_slug" to params.titleSlug, "title_uid" to params.titleUid,
    )

    /**
     * A missing message title is still sent, as empty text, so that key is always present.
     */
    override fun logPushNotificationOpen(params: PushNotificationOpenParams) = send(
        Analytics.EVENT_PUSH_NOTIFICATION_OPEN, "push_notification_uid" to params.pushNotificationUid,
        "push_notification_sent_at" to params.pushNotificationSentAt, "message_title" to (params.messageTitle ?: ""),
        "message_body" to params.messageBody,
    )

    override fun logReplicaBoxLinkClick(params: ReplicaBoxLinkClickParams) = with(params) {
        // Clicks and views share sendBoxLink, so the two events differ only in their name.
        sendBoxLink(Analytics.EVENT_REPLICA_BOX_LINK_CLICK, destinationUrl, externalLinkId, titleSlug, titleUid, publicationDate, publicationSlug, publicationUid, pageNumber)
    }

    override fun logReplicaBoxLinkView(params: ReplicaBoxLinkViewParams) = with(params) {
        sendBoxLink(Analytics.EVENT_REPLICA_BOX_LINK_VIEW, destinationUrl, externalLinkId, titleSlug, titleUid, publicationDate, publicationSlug, publicationUid, pageNumber)
    }

    /**
     * pageNumber is an Int, so send passes it as text. externalLinkId is nullable and is left out
     * when absent.
     */
    private fun sendBoxLink(
        name: String, destinationUrl: String, externalLinkId: String?, titleSlug: String, titleUid: String,
        publicationDate: String, publicationSlug: String, publicationUid: String, pageNumber: Int,
    ) = send(
        name, "destination_url" to destinationUrl, "external_link_id" to externalLinkId, "title_slug" to titleSlug,
        "title_uid" to titleUid, "publication_date" to publicationDate, "publication_slug" to publicationSlug,
        "publication_uid" to publicationUid, "page_number" to pageNumber,
    )

    override fun logReplicaPageOpen(params: ReplicaPageOpenParams) = with(params) {
        // Carries both uid and numeric id for the title and for the publication. part_slug is left
        // out when null.
        send(
            Analytics.EVENT_REPLICA_PAGE_OPEN, "title_uid" to titleUid, "title_slug" to titleSlug, "publication_uid" to publicationUid,
            "publication_slug" to publicationSlug, "page_number" to pageNumber, "part_slug" to partSlug,
            "publication_date" to publicationDate, "title_id" to titleUid.toLongOrNull(), "publication_id" to publicationUid.toLongOrNull(),
        )
    }
}
