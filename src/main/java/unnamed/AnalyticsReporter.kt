package unnamed

/** One analytics back end: the app's events, the user's consent, and a flush when the app goes to the background. */
interface AnalyticsReporter {
    /** trackingAllowed: consent for the reporter's analytics; userTrackingAllowed: consent to tie events to the user. */
    fun setupConsent(trackingAllowed: Boolean, userTrackingAllowed: Boolean)
    /**
     * Takes the consent record; null is accepted.
     */
    fun setConsentReport(consentReport: ConsentReport?)
    /**
     * Sends what the reporter has buffered, as when the app goes to the background.
     */
    fun dispatch()
    /**
     * One log method per event, each taking its own params class.
     */
    fun logAppOpen(params: AppOpenParams)
    fun logTitleOpen(params: TitleOpenParams)
    fun logTitlesOverviewOpen(params: TitlesOverviewOpenParams)
    fun logArticleOpen(params: ArticleOpenParams)
    fun logBannerClick(params: BannerClickParams)
    fun logExternalUrlClicked(params: ExternalUrlClickedParams)
    fun logFavoriteAdded(params: FavoriteChangedParams)
    fun logFavoriteRemoved(params: FavoriteChangedParams)
    fun logPublicationOpen(params: PublicationOpenParams)
    fun logPushNotificationOpen(params: PushNotificationOpenParams)
    fun logReplicaBoxLinkClick(params: ReplicaBoxLinkClickParams)
    fun logReplicaBoxLinkView(params: ReplicaBoxLinkViewParams)
    fun logReplicaPageOpen(params: ReplicaPageOpenParams)
}
